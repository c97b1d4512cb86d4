/*
 * Reads keys from the "custom.properties" file that Disconf manages, through one static getter
 * shared by all callers. The annotation registers this bean to be told when that file changes, and
 * reload is the hook Disconf calls then. Reads always go through the data getter, so callers see
 * whatever values the Disconf client currently holds.
 */
package com.alvivio.component.distributed.disconf;

import com.baidu.disconf.client.common.annotations.DisconfUpdateService;
import com.baidu.disconf.client.common.update.IDisconfUpdate;
import com.baidu.disconf.client.usertools.IDisconfDataGetter;
import com.baidu.disconf.client.usertools.impl.DisconfDataGetterDefaultImpl;

import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 引用自定义的配置文件使用这个类
 */
@Component
@Scope("singleton")
@DisconfUpdateService(confFileKeys = { CustomPropertyConfigurer.CUSTOM_PROP_FILE_NAME })
public class CustomPropertyConfigurer implements IDisconfUpdate {

	public static final String CUSTOM_PROP_FILE_NAME = "custom.properties";

	// Static, so getValue and getValues work without a Spring-managed instance.
	private static IDisconfDataGetter iDisconfDataGetter = new DisconfDataGetterDefaultImpl();

	// The cast assumes the item's value is a String; returns whatever getByFileItem gives for a
	// key that is absent.
	public static String getValue(String key) {
		return (String) iDisconfDataGetter.getByFileItem(CUSTOM_PROP_FILE_NAME, key);
	}

	// Returns every key and value of the custom file as one map.
	public static Map<String, Object> getValues() {
		return iDisconfDataGetter.getByFile(CUSTOM_PROP_FILE_NAME);
	}

	/**
	 * 重新加载处理， 开发者自行处理
	 */
	@Override
	public void reload() throws Exception {
		
	}
	
}
