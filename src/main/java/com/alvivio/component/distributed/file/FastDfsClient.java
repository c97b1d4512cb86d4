/*
 * Uploads, downloads, deletes and reads metadata of files in FastDFS, and can mirror each upload
 * to UpYun. init must run first: it parses trackerServerAddr, opens a tracker and storage
 * connection, and stores a StorageClient1 in a static field that every upload, download, delete
 * and metadata method then uses. Because that client is static, all instances share it and the
 * latest init replaces it. An upload checks the bytes with FileMetadataExtractorUtil, may rescale
 * a recognised image through a temp file made by processImg, sends the bytes to FastDFS, and if
 * useCdn is set writes the same bytes to UpYun under the returned FastDFS path. destroy closes the
 * two connections that init opened.
 */
package com.alvivio.component.distributed.file;

import com.UpYun;
import com.alibaba.simpleimage.ImageFormat;
import com.alibaba.simpleimage.SimpleImageException;
import com.alibaba.simpleimage.render.ScaleParameter;
import com.alibaba.simpleimage.render.ScaleRender;
import com.alibaba.simpleimage.render.WriteRender;
import com.alvivio.component.constant.SymbolConstant;
import com.alvivio.component.util.FileMetadataExtractorUtil;
import com.alvivio.component.util.NetState;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.csource.common.MyException;
import org.csource.common.NameValuePair;
import org.csource.fastdfs.StorageClient1;
import org.csource.fastdfs.StorageServer;
import org.csource.fastdfs.TrackerClient;
import org.csource.fastdfs.TrackerGroup;
import org.csource.fastdfs.TrackerServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
* @类功能说明：文件系统工具类提供基于fastdfs的文件上传服务
*/
public class FastDfsClient {
	private static final Logger logger = LoggerFactory.getLogger(FastDfsClient.class);
	
	/**
	 * Null until init succeeds; every upload, download, delete and metadata call dereferences it.
	 */
	private static StorageClient1 storageClient1 = null;

	/**
	 * Connections owned by this instance, opened in init and closed in destroy.
	 */
	private StorageServer storageServer = null;

	private TrackerServer trackerServer = null;
	/**
	 * Base URL that assembleImageUrl puts in front of a stored file path.
	 */
	@Getter@Setter
	private String staticServerUrl;
	/**
	 * 是否使用cdn服务器，默认否
	 */
	@Getter@Setter
	private Boolean useCdn=false;
	/**
	 * 是否压缩图片上传
	 */
	@Getter@Setter
	private Boolean useImgZip=true;
	/**
	 * 又拍云服务
	 */
	private UpYun upyunService=new UpYun("your-bucket", "your-operator", "your-password");
	/**
	 * cdn鉴权
	 */
	@Getter@Setter
	private String httpSecretKey;
	/**
	 * 文件系统服务器ip
	 */
	@Getter@Setter
	private String trackerServerAddr;

	public static StorageClient1 getStorageClient1() {
		return storageClient1;
	}

	public static void setStorageClient1(StorageClient1 storageClient1) {
		FastDfsClient.storageClient1 = storageClient1;
	}

	/**
	 * Closes the storage connection, then the tracker connection even when that fails; exceptions
	 * are swallowed so shutdown never throws.
	 */
	public void destroy() {
		try {
			try {
				storageServer.close();
			} finally {
				trackerServer.close();
			}
			// Reached only if both closes succeed; if one throws, the catch below skips this and
			// the old references stay set.
			storageServer = null;
			trackerServer = null;
		} catch (Exception e) {

		}
	}
	
	/**
	 * Expects trackerServerAddr as comma-separated host:port pairs. Any failure, whether parsing,
	 * connecting or a null server, is logged and rethrown, so a failed init leaves storageClient1
	 * as it was before.
	 */
	public void init() throws Exception {
		try {
			// 检查地址是否连通
			NetState.testTcpConnect(trackerServerAddr, SymbolConstant.COMMA);
			// 多个ip用逗号分隔
			String[] szTrackerServers = trackerServerAddr.split(SymbolConstant.COMMA);
			if (szTrackerServers == null) {
				throw new MyException("item \"tracker_server\" not found");
			}

			InetSocketAddress[] tracker_servers = new InetSocketAddress[szTrackerServers.length];
			for (int i = 0; i < szTrackerServers.length; i++) {
				String[] parts = szTrackerServers[i].split("\\:", 2);
				if (parts.length != 2) {
					throw new MyException(
							"the value of item \"tracker_server\" is invalid, the correct format is host:port");
				}
				tracker_servers[i] = new InetSocketAddress(parts[0].trim(), Integer.parseInt(parts[1].trim()));
			}
			TrackerGroup trackerGroup = new TrackerGroup(tracker_servers);

			TrackerClient trackerClient = new TrackerClient(trackerGroup);
			// Both lookups can return null, so each is turned into an IllegalStateException, which
			// the catch below logs and rethrows.
			trackerServer = trackerClient.getConnection();
			if (trackerServer == null) {
				throw new IllegalStateException("getConnection return null");
			}
			storageServer = trackerClient.getStoreStorage(trackerServer);
			if (storageServer == null) {
				throw new IllegalStateException("getStoreStorage return null");
			}
			// Assigns the shared static client, so every FastDfsClient instance now uploads
			// through this tracker and storage pair.
			storageClient1 = new StorageClient1(trackerServer, storageServer);
		} catch (Exception e) {
			logger.error("fastdfs客户端启动失败", e);
			throw e;
		}
		logger.info("fastdfs客户端启动成功...");
	}

	/**
	 * 上传文件
	 * 
	 * @param file
	 *            文件对象
	 * @param fileName
	 *            文件名称带后缀
	 * @return 文件url
	 * @throws Exception
	 */
	public String uploadByFile(File file, String fileName) throws Exception {
		return uploadByFile(file, fileName, null);
	}

	public String uploadByByte(byte[] buff, String fileName) throws Exception {
		return uploadByByte(buff, fileName, null);
	}

	/**
	 * Returns the FastDFS file id, or "" when the storage client returns a blank path. metaList
	 * entries are sent as FastDFS metadata, and a null map sends none.
	 */
	public String uploadByByte(byte[] fileByte, String fileName, Map<String, String> metaList) throws Exception {
		FileInputStream fileInput = null;
		try {
			// 过滤图片类型
			FileMetadataExtractorUtil.checkIsPic(fileByte);
			// 获取后缀
			String fileType = FilenameUtils.getExtension(fileName);
			// The extension has no dot, for example "a.png" gives "png". An extension that
			// ImageFormat does not recognise yields UNKNOWN, which skips compression below.
			ImageFormat imgFormat = ImageFormat.getImageFormat(fileType);
			NameValuePair[] nameValuePairs = null;
			if (metaList != null) {
				// The array is sized to the map, and index fills it in iteration order, one pair
				// per entry.
				nameValuePairs = new NameValuePair[metaList.size()];
				int index = 0;
				// 遍历map，将属性、值转化到NameValuePair中
				Iterator<Map.Entry<String, String>> iterator = metaList.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, String> entry = iterator.next();
					String name = entry.getKey();
					String value = entry.getValue();
					nameValuePairs[index++] = new NameValuePair(name, value);
				}
			}
			// 如果是图片且允许压缩
			if (useImgZip && !ImageFormat.UNKNOWN.equals(imgFormat)) {
				// Writes the scaled image to a temp file named after fileName, then reads it back
				// in place of the original bytes and deletes it.
				File zipImgfile = processImg(fileName, fileByte, true);
				fileInput = new FileInputStream(zipImgfile);
				fileByte = IOUtils.toByteArray(fileInput);
				fileInput.close();
				zipImgfile.delete();
			}
			// The extension from fileName, not the image's real format, becomes the stored file's
			// suffix.
			String fastNfsPath = storageClient1.upload_file1(fileByte, FilenameUtils.getExtension(fileName),
					nameValuePairs);
			System.out.println("上传图片地址："+fastNfsPath);
			if (StringUtils.isBlank(fastNfsPath)) {
				logger.info("文件" + fileName + "上传失败!!!");
				return "";
			}
			logger.info("文件" + fileName + "fastNfsPath上传fastdfs成功...");
			// 上传又拍云
			if (useCdn) {
				// Writes the same bytes that went to FastDFS, possibly compressed, to UpYun under
				// the FastDFS path. A false result only logs a warning, and the method still
				// returns the FastDFS path.
				if (upyunService.writeFile(fastNfsPath, fileByte)) {
					logger.info("文件" + fileName + "fastNfsPath上传upyun成功...");
					return fastNfsPath;
				}
				logger.warn("文件" + fileName + "upyun上传失败...");
			}
			return fastNfsPath;
		} finally {
			if (fileInput != null) {
				fileInput.close();
			}
		}
	}

	/**
	 * 上传文件
	 * 
	 * @param file
	 *            文件对象
	 * @param fileName
	 *            文件名称带后缀
	 * @param metaList
	 * @return 文件url
	 * @throws Exception
	 */
	public String uploadByFile(File file, String fileName, Map<String, String> metaList) throws Exception {
		// Reads the whole file into memory and delegates to uploadByByte. The stream is closed
		// here whether the upload succeeds or throws.
		FileInputStream fileInput = null;
		try {
			fileInput = new FileInputStream(file);
			byte[] fileByte = IOUtils.toByteArray(fileInput);
			return uploadByByte(fileByte, fileName, metaList);
		} finally {
			if (fileInput != null) {
				fileInput.close();
			}
		}
	}

	/**
	 * 拼装图片完整地址
	 * 
	 * @param url
	 * @return
	 */
	public String assembleImageUrl(String url) {
		// Joins with a slash. For example, "base" and "group1/a.jpg" give "base/group1/a.jpg".
		return staticServerUrl + "/" + url;
	}

	/**
	 * 获取文件属性
	 * 
	 * @param fileId
	 * @return
	 * @throws Exception
	 */
	public Map<String, String> getFileMetadata(String fileId) throws Exception {
		// Returns null when the storage client reports no metadata. If a name appears more than
		// once, the later value replaces the earlier one in the map.
		NameValuePair[] metaList = storageClient1.get_metadata1(fileId);
		if (metaList != null) {
			HashMap<String, String> map = new HashMap<String, String>();
			for (NameValuePair metaItem : metaList) {
				map.put(metaItem.getName(), metaItem.getValue());
			}
			return map;
		} else {
			return null;
		}
	}
	
	/**
	 * 删除文件
	 * @param fileId
	 * @return
	 * @throws Exception
	 */
	public int deleteFile(String fileId) throws Exception {
		// Returns the storage client's status code unchanged, without checking or logging it.
		return storageClient1.delete_file1(fileId);
	}
	
	/**
	 * 下载文件方法
	 * @param fileId 文件id
	 * @param outFile 下载后的文件
	 * @return true成功，失败时抛出异常
	 */
	public boolean downloadFile(String fileId, File outFile) throws Exception {
		FileOutputStream fos = null;
		try {
			// Loads the whole file into memory, then creates or overwrites outFile. A failure to
			// close the stream is only logged, so the method can still return true.
			byte[] content= storageClient1.download_file1(fileId);
			fos = new FileOutputStream(outFile);
			IOUtils.write(content, fos);
			fos.flush();
			return true;
		} catch (Exception e) {
			logger.error("文件下载失败!!!", e);
			throw e;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					logger.error("文件流关闭失败!!!", e);					
				}
			}
		}
	}

	/**
	 * 生成压缩图片
	 * 
	 * @param filePath
	 * @param fileBytes
	 * @param compress
	 * @return
	 * @throws IOException
	 * @throws SimpleImageException
	 */
	public static File processImg(String filePath, byte[] fileBytes, Boolean compress)
			throws IOException, SimpleImageException {
		// Writes the bytes under java.io.tmpdir at the relative path filePath and returns that
		// File. The caller owns the file and must delete it, as uploadByByte does.
		FileOutputStream outStream = null;
		ByteArrayInputStream inputStream = null;
		WriteRender wr = null;
		File imgFile = null;
		try {
			String sp = "/";
			// This avoids a doubled slash. For example, with tmpdir "/tmp", "a/b.jpg" becomes
			// "/tmp/a/b.jpg", and "/a/b.jpg" becomes the same path.
			if (filePath.startsWith("/")) {
				sp = "";
			}
			String tmpDir = System.getProperty("java.io.tmpdir");
			imgFile = new File(tmpDir + sp + filePath);
			String basePath = new File(tmpDir).getCanonicalPath();
			// The trailing separator stops a sibling such as "/tmpx" from passing the prefix test
			// for "/tmp".
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			// A name that resolves outside the temp directory is rejected. For example, "../x.jpg"
			// becomes "/x.jpg", which lacks the "/tmp/" prefix.
			if (!imgFile.getCanonicalPath().startsWith(basePath)) {
				throw new IOException("invalid file path: " + filePath);
			}
			if (!imgFile.exists()) {
				// Creates the missing parent directories for names that contain subpaths. An
				// existing file is simply overwritten by the output stream below.
				imgFile.getParentFile().mkdirs();
				imgFile.createNewFile();
			}
			inputStream = new ByteArrayInputStream(fileBytes);
			outStream = new FileOutputStream(imgFile);
			if (compress) {
				// Rescales with a default ScaleParameter and writes the result to the temp file.
				// When compress is false, the original bytes are copied unchanged.
				ScaleRender scaleRender = new ScaleRender(inputStream, new ScaleParameter());
				wr = new WriteRender(scaleRender, outStream);
				wr.render();
			} else {
				outStream.write(fileBytes);
			}
		} catch (IOException e) {
			logger.error(MessageFormat.format("生成压缩图失败，filePath:{0}", filePath), e);
			throw e;
		} catch (SimpleImageException e) {
			logger.error(MessageFormat.format("生成压缩图失败，filePath:{0}", filePath), e);
			throw e;
		} finally {
			// Each resource is closed in its own try, so one failure does not skip the others. wr
			// is disposed after the output stream is closed.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					logger.error("文件流打开失败", e);
				}
			}
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException e) {
					logger.error("文件流关闭失败", e);
				}
			}
			// 关闭WriteRender
			if (wr != null) {
				try {
					wr.dispose();
				} catch (Throwable ignore) {
					logger.error("WriteRender关闭异常", ignore);
				}
			}
		}
		return imgFile;
	}
}
