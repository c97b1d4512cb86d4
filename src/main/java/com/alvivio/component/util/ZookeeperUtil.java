/*
 * Wraps a ZooKeeper session to create, update, recursively delete and read persistent znodes,
 * storing data as string bytes in the platform default charset. The constructor opens the session
 * from the zookeeper.address system property, with a 5-second session timeout and no default
 * watcher. Checked ZooKeeper failures become RuntimeException carrying the cause. A missing or
 * already present node is reported by a false or null return and a console line.
 */
package com.alvivio.component.util;

import java.util.List;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;

public class ZookeeperUtil {
	/**
	 * The field is static and is only set by the constructor. An instance must be created before
	 * any static method is used, and each new instance closes and replaces the session for all
	 * callers.
	 */
	private static ZooKeeper zookeeper;
	
	public ZookeeperUtil() throws Exception{
		// Any ZooKeeper reference obtained earlier through getZK is closed here as well.
		if(zookeeper != null){
			zookeeper.close();
		}
		// The session connects asynchronously, so calls made immediately after construction may
		// fail with a connection-loss KeeperException, surfacing as RuntimeException.
		zookeeper = new ZooKeeper(System.getProperty("zookeeper.address", "10.100.20.175:2181"), 5000, null);
	}
	
	public ZooKeeper getZK(){
		return zookeeper;
	}
	
	public static boolean addZnode(String path,String data){
		try {
			// Exists and create are separate calls. If another client creates the node in between,
			// or the parent node is absent, create throws and the caller gets a RuntimeException.
			if(zookeeper.exists(path, true) == null){
				zookeeper.create(path, data.getBytes(), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
				return true;
			}
		} catch (InterruptedException | KeeperException e) {
			throw new RuntimeException("创建znode:"+path+"已经存在",e);
		}
		System.out.println("znode"+path+"已经存在");
		return false;
	}
	
	public static boolean updateZnode(String path,String data){
		Stat stat = null;
		try {
			if((stat = zookeeper.exists(path, true)) == null){
				return false;
			}else{
				// Passing the version read by exists makes setData fail with a bad-version error
				// if the node changed in between.
				zookeeper.setData(path, data.getBytes(), stat.getVersion());
				return true;
			}
		} catch (InterruptedException | KeeperException e) {
			throw new RuntimeException("修改znode:"+path+"出现问题！！！",e);
		}
	}
	
	/**
	 * Children are deleted depth-first before the parent. For /a holding /a/b holding /a/b/c, the
	 * order is /a/b/c, /a/b, then /a. Removing children does not change the parent's data version,
	 * so the version from the first exists call still matches.
	 */
	public static boolean delZNode(String path){
		try {
			Stat stat = null;
			if((stat = zookeeper.exists(path, true)) != null){
				//先递归删除子节点
				List<String> subPaths = zookeeper.getChildren(path, false);
				if(subPaths.isEmpty()){
					zookeeper.delete(path, stat.getVersion());
				}else{
					   for(String subPath : subPaths){  
					    delZNode(path+"/"+subPath);  
					   }  
					   zookeeper.delete(path, stat.getVersion());
				}
				System.out.println("777777777777777"+stat+"111111:"+stat.getVersion());
				return true;
			}
		} catch (InterruptedException | KeeperException e) {
			throw new RuntimeException("删除znode"+path+"出现问题！！",e);
		}
		System.out.println("znode"+path+"不存在");
		return false;
	}
	
	public static String getZNodeData(String path){
		String data = null;
		try{
			Stat stat = null;
			if((stat = zookeeper.exists(path, true)) != null){
				// Reading with stat refreshes it in place. The method returns null when the node
				// is absent.
				data = new String(zookeeper.getData(path, true, stat));
			}else{
				System.out.println("znode:"+path+"节点不存在");
			}
		} catch (InterruptedException | KeeperException e) {
			throw new RuntimeException("获取znode"+path+"节点数据出现问题!!!",e);
		}
		return data;
	}
	
	public static void main(String[] args) {
		try {
			new ZookeeperUtil();
			addZnode("/bbx","success");
			String yy = getZNodeData("/bbx");
			System.out.println("yy:"+yy);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
