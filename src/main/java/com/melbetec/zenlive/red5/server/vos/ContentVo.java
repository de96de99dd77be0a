/*
 * Value object describing one content item through public fields: name, type, order, paths,
 * preview image, page count and modification time.
 */
package com.melbetec.zenlive.red5.server.vos;

public class ContentVo {
   
	public String name;
	public int type;
	public Boolean open;
	public String downloadPath;
	public int order;
	public String lastModified;
	public String description;
	public String previewImage;
	public String uid;
	public int contentPageCount;
    public String contentUrl;
    
	public ContentVo() {
	}

}
