/*
 * Reads image metadata with the metadata-extractor library and reports it in two ways.
 * testExtractor walks every directory and tag of a file and prints the height, width, original
 * capture time and GPS coordinates. It converts the coordinate text to decimal degrees through
 * pointToLatlong. checkIsPic treats raw bytes as a picture only if the metadata reader can parse
 * them, and turns any parse or read failure into UnknowImageTypeException. The methods are static
 * and share no state.
 */
package com.alvivio.component.util;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.Tag;
import com.alvivio.component.exception.UnknowImageTypeException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileMetadataExtractorUtil {
	private static final Logger logger = LoggerFactory.getLogger(FileMetadataExtractorUtil.class);
	
	/**
	 * 测试extractor提取文件属性
	 * @param filePath
	 * @throws IOException 
	 * @throws ImageProcessingException 
	 */
	public static void testExtractor(String filePath) throws ImageProcessingException, IOException{
			File imgFile = new File(filePath);
			// ImageIO.read returns null when no installed reader can decode the file, so the
			// getHeight call below then throws NullPointerException before any metadata is read.
			BufferedImage img = ImageIO.read(imgFile);  
			
			img.getHeight();  
			
			Metadata metadata = ImageMetadataReader.readMetadata(imgFile);
			for (Directory directory : metadata.getDirectories()) {  
			    for (Tag tag : directory.getTags()) {  
			        String tagName = tag.getTagName();  
			        String desc = tag.getDescription(); 
			        // Tags are matched by exact tag-name strings, and every directory is scanned,
			        // so a name found in more than one directory is printed once for each.
			        if(tagName.equals("Image Height")) {  
			            System.out.println("图片高度: " + desc);  
			        }else if(tagName.equals("Image Width")){
			        	System.out.println("图片宽度: "+desc);
			        }
			        else if(tagName.equals("Date/Time Original")){
			        	System.out.println("拍摄时间: "+desc);
			        }
			        else if (tagName.equals("GPS Latitude")) {//纬度
			        	System.err.println("纬度 : "+desc);
			        	// Coordinates go to standard error. The converter receives the library's
			        	// degree-minute-second description text.
			        	System.err.println("纬度(度分秒格式) : "+pointToLatlong(desc));
			        }else if (tagName.equals("GPS Longitude")) {//经度
			        	System.err.println("经度: "+desc);
			        	System.err.println("经度(度分秒格式): "+pointToLatlong(desc));
			        }
			    }   
			}  
			
	}
	
    /** 
     * 转换为度(°) 
     *  
     * @param point  
     * @return 
     */  
    public static String pointToLatlong(String point) {  
        // The text must look like 30° 15' 36", with degrees before °, minutes between ° and ', and
        // seconds between ' and ". If a mark is missing, indexOf gives -1 and substring throws.
        Double du = Double.parseDouble(point.substring(0, point.indexOf("°")).trim());  
        Double fen = Double.parseDouble(point.substring(point.indexOf("°") + 1, point.indexOf("'")).trim());  
        Double miao = Double.parseDouble(point.substring(point.indexOf("'") + 1, point.indexOf("\"")).trim());  
        // For 30° 15' 36" this gives 30 + 15/60 + 36/3600 = 30 + 0.25 + 0.01 = 30.26.
        Double degrees = du + fen / 60 + miao / 60 / 60;  
        return degrees.toString();  
    }  
    
    /**
     * 通过文件流判断图片类型
     * @param bt
     * @return
     * @throws UnknowImageTypeException
     */
    public static boolean checkIsPic(byte[] bt) throws Exception{
	  // The parsed metadata is discarded, so the method either returns true or throws. The thrown
	  // exception carries the caught exception's cause, not the exception itself, so that cause
	  // may be null.
	  try {
		InputStream input = new ByteArrayInputStream(bt);
		ImageMetadataReader.readMetadata(input);
	  } catch (ImageProcessingException e) {
		   throw new UnknowImageTypeException("不是正确的图片类型",e.getCause());
	  } catch (IOException e) {
		  throw new UnknowImageTypeException("不是正确的图片类型",e.getCause());
	  }
      return true;
    }
}
