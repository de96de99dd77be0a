package com.melbetec.zenlive.screenshare;

/**
 * Platform.
 */
public final class Platform {
   private static final int MAC = 0x00;
   private static final int LINUX = 0x01;
   private static final int WINDOWS = 0x02;
   private static final int SOLARIS = 0x03;
   private static final int FREEBSD = 0x04;
   private static final int OPENBSD = 0x05;

   private static int type = getOSType();

   /**
    * Returns platform id.
    * 
    * @return Platform id
    */
   public static String getPlatformId() {
      String platform = ""; // "mac" "nix" "win"
      switch ( type ) {
         case MAC:
            platform = "mac";
            break;
         case WINDOWS:
            platform = "win";
            break;
         case LINUX:
         case SOLARIS:
         case FREEBSD:
         case OPENBSD:
            platform = "nix";
            break;
      }
      return platform + System.getProperty( "sun.arch.data.model" );
   }

   /**
    * Returns {@code true} if 64 bit platform.
    * 
    * @return {@code true} if 64 bit platform.
    */
   public static boolean is64Bit() {
      return !"32".equals( System.getProperty( "sun.arch.data.model" ) );
   }

   /**
    * Returns {@code true} if platform is Mac.
    * 
    * @return {@code true} if platform is Mac
    */
   public static boolean isMac() {
      return type == MAC;
   }

   /**
    * Returns {@code true} if platform is Windows.
    * 
    * @return {@code true} if platform is Windows.
    */
   public static boolean isWindows() {
      return type == WINDOWS;
   }

   /**
    * Returns {@code true} if platform is one of the X11 window systems.
    * 
    * @return {@code true} if platform is one of the X11 window systems.
    */
   public static boolean isX11() {
      return !isWindows() && !isMac();
   }

   /**
    * Returns an integer for current OS.
    * 
    * @return Platform type
    */
   private static int getOSType() {
      int result;
      String name = System.getProperty( "os.name" );
      if ( name.startsWith( "Linux" ) )
         result = LINUX;
      else if ( name.startsWith( "Mac" ) || name.startsWith( "Darwin" ) )
         result = MAC;
      else if ( name.startsWith( "Windows" ) )
         result = WINDOWS;
      else if ( name.startsWith( "Solaris" ) || name.startsWith( "SunOS" ) )
         result = SOLARIS;
      else if ( name.startsWith( "FreeBSD" ) )
         result = FREEBSD;
      else if ( name.startsWith( "OpenBSD" ) )
         result = OPENBSD;
      else
         result = -1;
      return result;
   }

   /**
    * Prevents instantiation.
    */
   private Platform() {
      super();
   }
}
