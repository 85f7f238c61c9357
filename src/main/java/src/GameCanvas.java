import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements GameConstants, Levels, Runnable {
  private static int maxIndex, flagMask;
  private static RecordStore recordStore;
  private static byte[] keyBytes, archiveBytes, fileBytes;
  private static short[] shortTable;
  private static byte[] byteTable;
  private static String[] labels;
  private static int[] scoreTable;

  private static String encoding;

  private static int readStringTable(InputStream is) {
    try {
      maxIndex = readInt(is);
      // One extra slot so string i spans scoreTable[i] to scoreTable[i + 1]; slot 0 stays 0, so
      // the first string starts at offset 0.
      scoreTable = new int[ maxIndex + 1 ];
      for ( int i = 1; i < maxIndex + 1; i++ )
        scoreTable[ i ] = readInt( is );

      // The last offset is the total length of all string bytes, so slot maxIndex doubles as the
      // end marker of the final string.
      keyBytes = new byte[ scoreTable[ maxIndex ] ];
      readBytes( is, keyBytes, 0, keyBytes.length );
    } catch ( Exception e ) {
    }
    // Returns bytes consumed: the string bytes plus four per table slot read (maxIndex offsets and
    // the count itself). If reading fails after keyBytes is allocated, the partial data stays and
    // the size is still reported.
    return keyBytes.length + ( maxIndex + 1 << 2 );
  }

  private static String decodeUtf8( byte[] ab, int offset, int length ) {
    // A char per input byte is enough, since every UTF-8 sequence yields at most one char; c
    // counts the chars actually produced.
    char[] chars = new char[ length ];
    int c = 0;
    // Four-byte sequences are not handled and fall through to the empty result, as does a
    // truncated multi-byte sequence at the end of the range.
    final int end = offset + length;

    // decode UTF-8
    for ( int i = offset; i < end; ) {
      // 0xxxxxxx
      if ( ( ab[ i ] & 0x80 ) == 0 )
        chars[ c++ ] = ( char ) ab[ i++ ];
      // 1110xxxx 10xxxxxx 10xxxxxx
      else if ( ( ab[ i ] & 0xE0 ) == 0xE0 && i + 2 < end && ( ab[ i + 1 ] & 0xC0 ) == 0x80 && ( ab[ i + 2 ] & 0xC0 ) == 0x80 )
        chars[ c++ ] = ( char ) ( ( ab[ i++ ] & 0x0F ) << 12 | ( ab[ i++ ] & 0x3F ) << 6 | ab[ i++ ] & 0x3F );
      // 110xxxxx 10xxxxxx
      else if ( ( ab[ i ] & 0xC0 ) == 0xC0 && i + 1 < end && ( ab[ i + 1 ] & 0xC0 ) == 0x80 )
        chars[ c++ ] = ( char ) ( ( ab[ i++ ] & 0x1F ) << 6 | ab[ i++ ] & 0x3F );
      // invalid UTF8!
      else
        return "";
    }

    return new String( chars, 0, c );
  }

  private static String getString2( int i ) {
    // Once cacheStrings has run, the offset table and byte buffer are gone and only the cached
    // array can answer.
    if (labels!=null) return labels[i];
    
    try {
      int l; 
      // A zero-length entry is returned as null, not as an empty string.
      if ( ( l = scoreTable[ i + 1 ] - scoreTable[ i ] ) == 0 ) return null;
      // Any encoding other than UTF-8 goes through the platform decoder; UTF-8 uses the local
      // decoder, which returns "" on bad input.
      if (!encoding.equals("UTF-8")) {
        return new String(keyBytes, scoreTable[ i ], l, encoding);
      }
      return decodeUtf8( keyBytes, scoreTable[ i ], l );
    } catch ( Exception e ) {
      return null;
    }
  }

  private static void cacheStrings() {
    // Every string is decoded once up front so the raw bytes and offsets can be released.
    final String[] stringCache = new String[maxIndex];
    for (int i=0;i<maxIndex;i++) {
      stringCache[i]=getString2(i);
    }
    labels=stringCache;
    // Dropping these references lets the collector reclaim the encoded data; getString2 relies on
    // labels being set from here on.
    scoreTable=null; keyBytes=null;
    System.gc();
  }

  private static void clearStrings() {
    if (labels!=null) {
      for (int i=0;i<maxIndex;i++) labels[i]=null;
      labels=null;
    }
    scoreTable=null; keyBytes=null;
    // With maxIndex at 0, a later cacheStrings call builds an empty array.
    maxIndex=0;
  }

  // replaces each %s0 .. %s9 by the matching entry of strings
  private static String formatString( String s, String[] strings ) {
    String f = "";
    // Strings without '%' are returned as is without copying.
    if ( s.indexOf( '%' ) < 0 ) return s;
    int i = 0, x = 0;
    do {
      // A '%' that is the last character cannot start a placeholder, so the rest is copied
      // literally.
      if ( ( i = s.indexOf( '%', i ) ) < 0 || i == s.length() - 1 ) {
        f += s.substring( x );
        break;
      }
      else if ( s.charAt( i + 1 ) == 's' ) {
        int ix = -1;
        if ( i + 2 < s.length() )
          ix = s.charAt( i + 2 ) - 48;
        if ( ix < 0 || ix > 9 ) {
          i++;
          continue;
        }
        f += s.substring( x, i );
        f += strings[ ix ];
        // Skips the three characters of the placeholder; x marks where the next literal run
        // starts.
        i += 3;
        x = i;

        continue;
      }
      i++;
    } while ( i >= 0 );
    return f;
  }

  private static long holdStartTime;
  private static String currentLabel2;
  private static boolean hasLogo;

  private static void closeStore() {
    if ( recordStore == null )
      return;
    try {
      recordStore.closeRecordStore();
    } catch ( RecordStoreException e ) {
    }
    recordStore = null;
  }

  private static void openStore( String s ) throws RecordStoreException {
    recordStore = RecordStore.openRecordStore( s, true );
  }

  private static byte[] readRecord( String s ) {
    byte[] record = null;
    try {
      openStore( s );
      // Only record 1 is used; each store holds a single record.
      if ( recordStore.getNumRecords() > 0 )
        record = recordStore.getRecord( 1 );
    } catch ( RecordStoreException e ) {
      ( new StringBuffer() ).append( "ERROR! Failed reading from RMS: " ).append( e );
      record = null;
    }
    closeStore(); return record;
  }

  private static void writeRecord( String s, byte[] data, int offset, int length ) {
    try {
      openStore( s );
      if ( recordStore.getNumRecords() > 0 )
        recordStore.setRecord( 1, data, 0, length );
      else
        recordStore.addRecord( data, 0, length );
    } catch ( RecordStoreException e ) {
    }
    closeStore();
  }

  private static boolean recordOpen;
  private static int flags;

  private static String currentLabel;
  private static long elapsedMillis;
  static boolean dirty2;
  private static boolean enabled;
  private String levelNameText;
  private static int[] colorRow;
  private static int lastColor;
  static int lastWidth, lastHeight;
  private static Animation[] layers;
  static boolean debugFlag;
  private static Sprite activeItem;
  private boolean needsRedraw;
  private static Animation bgLayer;

  private static Image glowImage;

  // builds a 16x16 image filled with one colour
  public static void buildGlowImage( int gw ) {
    // Rebuilds only when the colour changes or no image exists yet.
    if ( gw == lastColor && glowImage != null )
      return;

    lastColor = gw;
    // Reuses the sprite's shared ARGB buffer when present; 256 entries cover exactly 16 x 16
    // pixels.
    if ((colorRow = Sprite.sharedArgb) == null) colorRow = new int[ 256 ];
    for (int i=256; i>0;) colorRow[--i]=gw;

    glowImage = createRgbImage( colorRow, 16, 16, true );
  }

  static void drawBorder( Graphics g, int x, int y, int w, int h, int c ) {
    // The top byte of c is taken as the alpha for all four edges and the low 24 bits as the
    // colour.
    final int a = c >>> 24;
    final int c2 = c & 0xffffff;
    drawGradientLine( g, x + 1, y, x + w, y, c2, a, a );
    drawGradientLine( g, x, y, x, y + h, c2, a, a );
    drawGradientLine( g, x + w, y + h, x + w, y, c2, a, a );
    drawGradientLine( g, x + w + 1, y + h, x, y + h, c2, a, a );
  }

  private static final void blendAdditive( int[] incomingImageBuffer,
                                           int incomingRGBOff,
                                           int incomingRGBColumn,
                                           int incomingRGBScanlineStride,
                                           int[] existingImageRGBData,
                                           int existingRGBIndex,
                                           int existingRGBStep,
                                           int existingRGBEndIndex,
                                           int existingRGBWidth,
                                           int incomingRGBAdvance ) {
    int r, g, b;
    int rgb1, rgb2;

    int ii = 0, iip = 0;
    for ( int mainX = existingRGBIndex; mainX != existingRGBEndIndex; mainX += existingRGBStep ) {
      ii = incomingRGBOff + incomingRGBColumn;

      // The inner loop counts existingRGBWidth down to 0 inclusive, so it handles existingRGBWidth
      // + 1 pixels per row.
      for ( int mainY = existingRGBWidth; mainY >= 0; mainY-- ) {
        rgb2 = incomingImageBuffer[ ii ];
        rgb1 = existingImageRGBData[ iip ];

        // Each channel is summed in place and clamped to its own maximum, so a carry never spills
        // into the next channel. The result is always opaque.
        if ( ( r = ( rgb1 & 0x00ff0000 ) + ( rgb2 & 0x00ff0000 ) ) > 0x00ff0000 )
          r = 0x00ff0000;
        if ( ( g = ( rgb1 & 0x0000ff00 ) + ( rgb2 & 0x0000ff00 ) ) > 0x0000ff00 )
          g = 0x0000ff00;
        if ( ( b = ( rgb1 & 0x000000ff ) + ( rgb2 & 0x000000ff ) ) > 0x000000ff )
          b = 0x000000ff;

        existingImageRGBData[ iip ] = 0xff000000 | r | g | b;
        ii += incomingRGBAdvance;
        iip++;
      }
      incomingRGBOff += incomingRGBScanlineStride;
    }
  }

  private static final void blendMultiply( int[] incomingImageBuffer,
                                           int incomingRGBOff,
                                           int incomingRGBColumn,
                                           int incomingRGBScanlineStride,
                                           int[] existingImageRGBData,
                                           int existingRGBIndex,
                                           int existingRGBStep,
                                           int existingRGBEndIndex,
                                           int existingRGBWidth,
                                           int incomingRGBAdvance ) {
    int ii = 0, iip = 0;
    for ( int mainX = existingRGBIndex; mainX != existingRGBEndIndex; mainX += existingRGBStep ) {
      ii = incomingRGBOff + incomingRGBColumn;

      for ( int mainY = existingRGBWidth; mainY >= 0; mainY-- ) {
        int rgb2 = incomingImageBuffer[ ii ];
        int rgb1 = existingImageRGBData[ iip ];
        int a1 = ( ( rgb2 & 0x00ff0000 ) >> 16 );
        int a2 = ( ( rgb2 & 0x0000ff00 ) >> 8 );
        int a3 = ( ( rgb2 & 0x000000ff ) );

        int b1 = ( ( rgb1 & 0x00ff0000 ) >> 16 );
        int b2 = ( ( rgb1 & 0x0000ff00 ) >> 8 );
        int b3 = ( ( rgb1 & 0x000000ff ) );

        // Each channel becomes b + a*b/64, which only brightens: with a = 64 the value doubles,
        // then is clamped to 255.
        int r = ( ( a1 * b1 ) >> 6 ) + b1, g = ( ( a2 * b2 ) >> 6 ) + b2, b = ( ( a3 * b3 ) >> 6 ) + b3;

        if ( r > 255 )
          r = 255;
        if ( g > 255 )
          g = 255;
        if ( b > 255 )
          b = 255;

        existingImageRGBData[ iip ] = 0xff000000 | ( r << 16 ) | ( g << 8 ) | b;
        ii += incomingRGBAdvance;
        iip++;
      }
      incomingRGBOff += incomingRGBScanlineStride;
    }
  }

  static final int toGray( int rgb ) {
    final int c = ( ( rgb >> 16 ) & 0xff ) & 0xFF; // the red channel is copied into green and blue
    // Alpha and red are kept, green and blue are replaced by red. For 0x80FF1020 the result is
    // 0x80FFFFFF.
    return ( rgb & ~0xffff ) | ( c << 8 ) | c;
  }

  private static final void drawPixels( Graphics g,
                                        int[] rgb,
                                        int off, // offset into array of rgb (0 is always used)
                                        int scanLength,
                                        int x, // integer position of the sprite
                                        int y, // integer position of the sprite
                                        int w, // width of the sprite
                                        int h, // height of the sprite
                                        boolean hasAlpha ) {
    // The offset argument is ignored and 0 is always passed on.
    drawRgb( g, rgb, 0, scanLength, x, y, w, h, hasAlpha );
  }

  static final void setFlag( int i ) {
    flags |= 1<<i;
    // Without a logo, setting any flag in 0x27f clears that whole group, including the bit just
    // set.
    if (!hasLogo && ((1<<i)&0x27f)!=0) flags&=~0x27f;
    // Only bits 0..4 are also recorded in flagMask.
    if (((1<<i)&0x1f)!=0) flagMask|=(1<<i);
  }

  static final boolean isFlagSet(int i) {
    return (flags&(1<<i))!=0;
  }

  static final int getMaskedFlags() {
    return flags&0x1de0;
  }
  
  static final void clearMaskedFlags() {
    flags&=~0x1de0;
  }

  static final void setEntry( int table, int index, int value ) {
    ((int[]) null)[index] = value;
  }

  static final int getEntry( int mask, int position ) {
    return ((int[]) null)[1];
  }
  
  private static final boolean resolveFlag(boolean isTransparency, int param) {
    // 2 forces the flag on, 1 forces it off, and any other value keeps the caller's setting.
    if (param==2) return true; // always enabled
    if (param==1) return false; // always disabled
    return isTransparency;
  }
  
  static final int[] createTintedPixels( Graphics g,
                                         Image img,
                                         int x, // integer position of the sprite
                                         int y, // integer position of the sprite
                                         int w, // width of the sprite
                                         int h, // height of the sprite
                                         int t,
                                         boolean ctr,
                                         boolean transparency ) {
    int[] iback= Sprite.getArgbBuffer((int[]) null);
    getImageRgb(img,iback,0,w,0,0,w,h);
    return applyEffects( g, iback, x, y, w, h, t, ctr, transparency );
  }
  
  static final int[] applyEffects( Graphics g,
                                   int[] iback,
                                   int x, // integer position of the sprite
                                   int y, // integer position of the sprite
                                   int w, // width of the sprite
                                   int h, // height of the sprite
                                   int t,
                                   boolean ctr,
                                   boolean transparency ) {
    dirty2 = ctr;
    lastWidth = w;
    lastHeight = h;
    // Any of the bits in 0x1d80 makes the pixels pass through the transform first.
    if ((flags&0x1d80)!=0) {
      if ( ( t & 4 ) != 0 ) {
        // this transform swaps width and height
        lastWidth = h;
        lastHeight = w;
        w = lastWidth;
        h = lastHeight;
      }

      iback = Sprite.transformArgb( iback, w, h, t );
    }
    
    // The scratch buffer is sized for the transformed width and height.
    final int[] is=Sprite.getScratchArgb(iback,lastWidth,lastHeight);
    
    // draw the sprite scaled, changing its alpha on the way
    if ((flags&0x800)!=0) {
      transparency=resolveFlag(transparency,((int[]) null)[0]);
      final int alphaLevel = ((int[]) null)[1], alphaMode = ((int[]) null)[2];
      if (alphaLevel == 100 && alphaMode == -1) {
        return iback; // neither scaled nor faded
      }
  
      final int units = alphaLevel, divider = alphaMode;
      // Create the scaled image in a temporary array
      final int dx = ( ( w ) * units / 100 + 1 );
      final int dy = ( ( h ) * units / 100 + 1 );
      if ( dx > 0 ) {
        // As many scaled rows as fit in the scratch buffer are collected, then drawn in one call.
        final int noOfItemsPerLine = is.length / dx;
        int dsf = 0;
        int dsfi = y;
        int spi = 0;
        int lip = noOfItemsPerLine, scanLineIndex = 0;
        // Scale the sprite
        final int dox = scaleRatio( ( w ) << 8, ( dx ) << 8 );
        final int doy = scaleRatio( ( h ) << 8, ( dy ) << 8 );
        // A negative divider copies pixels unchanged; otherwise the divider sets the alpha.
        if ( divider < 0 ) {
          for ( int cy = 0, dyf = 0; cy < dy; cy++ ) {
            dsf = ( dyf >> 8 ) * ( w );
            for ( int cx = 0, dxf = 0; cx < dx; cx++ ) {
              spi = dsf + ( dxf >> 8 );
              if ( spi < iback.length )
                is[ scanLineIndex++ ] = iback[ spi ];
              else
                is[ scanLineIndex++ ] = 0;
              dxf += dox;
            }

            if ( --lip == 0 ) {
              drawPixels( g,
                          is,
                          0, // offset into array of rgb
                          dx, // stride
                          x, // integer position of the sprite
                          dsfi, // integer position of the sprite
                          dx, // width of the sprite
                          noOfItemsPerLine, // rows drawn at once
                          ctr );
              dsfi += noOfItemsPerLine;
              lip = noOfItemsPerLine;
              scanLineIndex = 0;
            }

            dyf += doy;
          }
        } else if (!transparency && !ctr) {
          ctr = true;
          // The divider becomes the alpha byte of every pixel and source alpha is discarded.
          int val = divider << 24;
          for ( int cy = 0, dyf = 0; cy < dy; cy++ ) {
            dsf = ( dyf >> 8 ) * ( w );
            for ( int cx = 0, dxf = 0; cx < dx; cx++ ) {
              spi = dsf + ( dxf >> 8 );
              if ( spi < iback.length )
                is[ scanLineIndex++ ] = val | ( iback[ spi ] & 0x00ffffff );
              else
                is[ scanLineIndex++ ] = 0;
              dxf += dox;
            }

            if ( --lip == 0 ) {

              drawPixels( g, is, 0, dx, x, dsfi, dx, noOfItemsPerLine, ctr );
              dsfi += noOfItemsPerLine;
              lip = noOfItemsPerLine;
              scanLineIndex = 0;
            }

            dyf += doy;
          }
        } else if (!transparency && ctr) {
          ctr = true;
          int val = divider << 24;
          for ( int cy = 0, dyf = 0; cy < dy; cy++ ) {
            dsf = ( dyf >> 8 ) * ( w );
            for ( int cx = 0, dxf = 0; cx < dx; cx++ ) {
              spi = dsf + ( dxf >> 8 );
              if ( spi < iback.length ) {
                int rgb;
                // Pure magenta counts as the transparent key colour and is written as fully clear.
                if ( ( rgb = iback[ spi ] & 0x00ffffff ) != 0xff00ff )
                  is[ scanLineIndex++ ] = val | rgb;
                else {
                  is[ scanLineIndex++ ] = 0;
                }
              } else
                is[ scanLineIndex++ ] = 0;
              dxf += dox;
            }

            if ( --lip == 0 ) {

              drawPixels( g, is, 0, dx, x, dsfi, dx, noOfItemsPerLine, ctr );
              dsfi += noOfItemsPerLine;
              lip = noOfItemsPerLine;
              scanLineIndex = 0;
            }

            dyf += doy;
          }
        } else {
          ctr = true;
          for ( int cy = 0, dyf = 0; cy < dy; cy++ ) {
            dsf = ( dyf >> 8 ) * ( w );
            for ( int cx = 0, dxf = 0; cx < dx; cx++ ) {
              spi = dsf + ( dxf >> 8 );
              if ( spi < iback.length ) {
                // Source alpha is scaled by divider/256, so a divider of 128 halves it.
                int a = ( ( iback[ spi ] >>> 24 ) * divider ) >> 8;
                int p = ( a & 0xff ) << 24;
                is[ scanLineIndex++ ] = p | ( iback[ spi ] & 0x00ffffff );
              } else
                is[ scanLineIndex++ ] = 0;
              dxf += dox;
            }

            if ( --lip == 0 ) {

              drawPixels( g, is, 0, dx, x, dsfi, dx, noOfItemsPerLine, ctr );
              dsfi += noOfItemsPerLine;
              lip = noOfItemsPerLine;
              scanLineIndex = 0;
            }

            dyf += doy;
          }
        }

        // draw the rows left over
        if ( lip != noOfItemsPerLine ) {
          drawPixels( g,
                      is,
                      0, // offset into array of rgb
                      dx, // stride
                      x, // integer position of the sprite
                      dsfi, // integer position of the sprite
                      dx, // width of the sprite
                      noOfItemsPerLine - lip, // rows drawn at once
                      ctr );
        }
      }
      // Drawing already happened, so no buffer is returned to the caller.
      return null;
    }

    // set one alpha level for the whole sprite
    if ((flags&0x400)!=0) {
      transparency=resolveFlag(transparency,((int[]) null)[0]);

      final int level = ((int[]) null)[1];
      
      final boolean alphaNoGradient = transparency;
      int alphaLevel = level;

      // let's check for overflow
      final int l = alphaLevel < 0 ? 0 : alphaLevel > 255 ? 255 : alphaLevel;
      alphaLevel = l & 0xff;

      int z = lastWidth * lastHeight;
      int[] dest = is;
      int[] src = iback;
      if ( alphaNoGradient ) {
        while ( z > 0 ) {
          z--;
          // Source alpha is scaled by level/256 rather than replaced.
          final int a = ( ( src[ z ] >>> 24 ) * alphaLevel ) >> 8;
          final int p = ( a & 0xff ) << 24;
          dest[ z ] = ( src[ z ] & 0x00ffffff ) | p;
        }
      } else if (ctr) {
        final int p = ( alphaLevel ) << 24;
        while ( z > 0 ) {
          z--;
          if ( ( src[ z ] & 0x00ffffff ) != 0xff00ff )
            dest[ z ] = ( src[ z ] & 0x00ffffff ) | p;
          else {
            dest[ z ] = 0;
          }
        }
      } else {
        final int p = ( alphaLevel ) << 24;
        while ( z > 0 ) {
          z--;
          dest[ z ] = ( src[ z ] & 0x00ffffff ) | p;
        }
      }

      // dirty2 marks that the returned pixels carry alpha that needs blending.
      dirty2 = true;
      return dest;
    }

    // convert colours to gray scale, taken from the red channel
    if ((flags&0x80)!=0) {
      transparency=resolveFlag(transparency,((int[]) null)[0]);

      final boolean alphaNoGradient = transparency;
      final int grayscaleLevel = ((int[]) null)[1];
      int alphaLevel = ((int[]) null)[2];

      int i = lastWidth * lastHeight;
      int[] dest = is;
      int[] src = iback;

      if ( grayscaleLevel < 0 ) {
        // A level of 0 or less makes a full gray from red; 255 or more leaves the pixels
        // unchanged.
        if ( alphaLevel <= 0 ) {
          while ( i != 0 ) {
            i--;
            final int rgb = src[ i ];
            final int c = ( ( rgb >> 16 ) & 0xff ) & 0xFF;
            dest[ i ] = rgb & ~0x0000ffff | ( c << 8 ) | c; // do not alter the alpha channel
          }
        } else if ( alphaLevel < 255 ) {
          // move green and blue part of the way towards the red value
          while ( i != 0 ) {
            i--;
            final int rgb = src[ i ];

            final int c = ( ( rgb >> 16 ) & 0xff ) & 0xFF;
            dest[ i ] = rgb & ~0x0000ffff; // do not alter the alpha channel
            // Green and blue move from red towards their own values by alphaLevel/256. For red
            // 200, green 100 and level 128, green becomes 150.
            dest[ i ] |= ( ( c + ( ( ( ( ( rgb >> 8 ) & 0xff ) & 0xFF ) - c ) * alphaLevel >> 8 ) ) & 0xff ) << 8;
            dest[ i ] |= ( c + ( ( ( rgb & 0xff ) - c ) * alphaLevel >> 8 ) ) & 0xff;
          }
        } else {
          dest = src;
        }
      } else {
        dirty2 = true;
        if ( alphaNoGradient ) {
          while ( i != 0 ) {
            i--;
            final int rgb = src[ i ];
            final int c = ( ( rgb >> 16 ) & 0xff ) & 0xFF;
            final int a = ( ( src[ i ] >>> 24 ) * grayscaleLevel ) >> 8;
            final int p = ( a & 0xff ) << 24;
            dest[ i ] = p | ( c << 16 ) | (c<<8) | c;
          }
        } else if (ctr) {
          final int p = ( grayscaleLevel ) << 24;
          while ( i != 0 ) {
            i--;
            final int rgb2;
            // This test masks red and blue only, so any pixel whose red and blue are both 0xff
            // counts as the key colour regardless of green.
            if ( ( ( rgb2 = src[ i ] ) & 0x00ff00ff ) != 0xff00ff ) {
              final int c = ( ( rgb2 >> 16 ) & 0xff ) & 0xFF;
              dest[ i ] = p | ( c << 16 ) | ( c << 8 ) | c;
            } else {
              dest[ i ] = 0;
            }
          }
        } else {
          final int p = ( grayscaleLevel ) << 24;
          while ( i != 0 ) {
            i--;
            final int rgb = src[ i ];
            final int c = ( ( rgb >> 16 ) & 0xff ) & 0xFF;
            dest[ i ] = p | ( c << 16 ) | (c<<8) | c;
          }
        }
      }

      return dest;
    }

    // draw the sprite, then return a band of one colour whose alpha
    // falls off away from the band's centre
    if ((flags&0x100)!=0) {
      transparency=resolveFlag(transparency,((int[]) null)[0]);

      final boolean alphaNoGradient = transparency;
      int bandStart = ((int[]) null)[1];
      final int bandWidth = ((int[]) null)[2];
      final int color = ((int[]) null)[3] & 0xffffff;
      final int shift = ((int[]) null)[5];
      // The peak alpha is 2^shift - 1; shift above 8 would overflow the alpha byte, which is
      // masked with 0xff.
      final int maxLevel = ( 1 << shift ) - 1;
      int c;

      int[] dest = is;
      int[] src = iback;
      int destPos = 0;
      // A nonzero flag turns the band start into a position relative to the sprite, centred on the
      // given value.
      if ( ((int[]) null)[4] != 0 )
        bandStart = bandStart - x - ( bandWidth >> 1 );

      // The sprite is drawn first; the returned band is meant to be drawn over it.
      drawPixels( g, src, 0, w, x, y, w, h, true );

      final int center = bandStart + ( bandWidth >> 1 );
      if ( !alphaNoGradient ) {
        for ( int y1 = 0; y1 < h; y1++ )
          for ( int x1 = 0; x1 < w; x1++ ) {
            c = 0;
            // Only pixels strictly inside the band with nonzero alpha get colour; the rest stay
            // clear.
            if ( x1 > bandStart && x1 < bandStart + bandWidth && ( src[ destPos ] & 0xff000000 ) != 0 ) {
              final int dist = x1 - center < 0 ? -( x1 - center ) : x1 - center;
              // Alpha falls linearly from the peak at the centre to about zero at the band edges,
              // so a bandWidth under 2 would divide by zero.
              c = maxLevel - ( ( dist << shift ) - 1 ) / ( bandWidth >> 1 );
            }
            dest[ destPos ] = ( c & 0xff ) << 24 | color;
            destPos++;
          }
      } else {
        for ( int y1 = 0; y1 < h; y1++ )
          for ( int x1 = 0; x1 < w; x1++ ) {
            c = 0;
            if ( x1 > bandStart && x1 < bandStart + bandWidth && ( src[ destPos ] & 0xff000000 ) != 0 ) {
              final int dist = x1 - center < 0 ? -( x1 - center ) : x1 - center;
              c = maxLevel - ( dist << shift ) / ( bandWidth >> 1 );
            }
            // Here the band alpha is also scaled by the source pixel's own alpha.
            dest[ destPos ] = ( ( src[ destPos ] >>> 24 ) * c >> 8 & 0xff ) << 24 | color;
            destPos++;
          }
      }
      dirty2 = true;
      return dest;
    }

    if ((flags&0x20)!=0) {
      // Both blend flags are passed on so the callee can tell whether one or both are set.
      return applyBlendEffect( g, iback, is, x, y, w, h, t, (flags&0x20)!=0, (flags&0x40)!=0, true );
    }
    if ((flags&0x40)!=0) {
      return applyBlendEffect( g, iback, is, x, y, w, h, t, (flags&0x20)!=0, (flags&0x40)!=0, true );
    }
    // No effect bit is set, so the caller gets no buffer.
    return null;
  }

}
