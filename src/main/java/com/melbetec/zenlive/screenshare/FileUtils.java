package com.melbetec.zenlive.screenshare;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File helpers.
 */
public final class FileUtils {
   /**
    * Copies what the URL serves into the file, creating its folder.
    */
   public static void download( final URL url, final File file ) throws IOException {
      file.getAbsoluteFile().getParentFile().mkdirs();
      final InputStream in = url.openStream();
      try {
         copy( in, file );
      } finally {
         in.close();
      }
   }

   /**
    * Extracts every entry of the zip into the folder.
    */
   public static void unzip( final File zip, final File folder ) throws IOException {
      final ZipInputStream in = new ZipInputStream( new FileInputStream( zip ) );
      try {
         for ( ZipEntry entry; ( entry = in.getNextEntry() ) != null; ) {
            final File file = new File( folder, entry.getName() );
            if ( entry.isDirectory() )
               file.mkdirs();
            else {
               file.getParentFile().mkdirs();
               // a new file: a library already loaded from the old one keeps its pages intact
               file.delete();
               copy( in, file );
            }
         }
      } finally {
         in.close();
      }
   }

   private static void copy( final InputStream in, final File file ) throws IOException {
      final OutputStream out = new FileOutputStream( file );
      try {
         final byte[] buffer = new byte[ 8192 ];
         for ( int n; ( n = in.read( buffer ) ) > 0; )
            out.write( buffer, 0, n );
      } finally {
         out.close();
      }
   }

   private FileUtils() {
      super();
   }
}
