/*
 * Reads feature switches and tuning values for the fi app from configuration, looking first for a
 * tenant-specific key and falling back to the global key. Every typed getter builds the tenant key
 * from the current request's tenant id, an underscore and the property name, and treats a null
 * result as not configured. The named switches (external indexing, CDC per module, slice-hint and
 * filter auto-optimisation) are boolean reads with a false default over keys built from fixed
 * prefixes. The two register methods write JVM system properties and refuse to replace one that
 * already exists.
 */
package kd.fi.bd.util.optimizor;

import kd.bos.context.RequestContext;
import kd.bos.util.ConfigurationUtil;
import kd.fi.bd.util.data.IDataValueUtil;

public class OptimizeControlPanel {
	
	 private static final String DefaultApp_Prefix = "fi";
	 
	 
	 private static final String CDC_Service_Enabled_Prefix = "fi.cdc.enable.";

	 private static final String External_Index_Enable_Prefix = "fi.ex-indexing.enable.";
	 
	 
	 private static final String FI_XDB_AUTO_Optimize_SliceHint = "xdb_auto_optimize_slice_hint";
	 private static final String FI_Filter_AUTO_Optimize = "filter_auto_optimize";
	 
	 private static final String ThreadPool_Max_Size = "threadpool_max_size.";
	 
	 public static boolean debug_isDefaultEnabledSystemOutput(){
		 return getSysPropertyBoolean("fi.debug.timecostmeter.systemout", false);
	 }
	 
	 /**
	  * The key is the prefix plus the lower-cased app name, so "GL" reads threadpool_max_size.gl,
	  * tenant-prefixed first. Returns null when neither key is set, which leaves the choice of
	  * size to the caller.
	  */
	 public static Integer getThreadPoolMaxSize(String appName){
		 if(appName == null){
			 throw new IllegalArgumentException("App Name cannot be null!");
		 }
		 return getSysPropertyInteger(ThreadPool_Max_Size + appName.toLowerCase(), null);
	 }
	 
	 
	 /**
	  * Example: tenant id t1 and property fi.x look up t1_fi.x first. Only when that lookup yields
	  * null is fi.x read, with the given default. The tenant comes from the current
	  * RequestContext.
	  */
	 public static String getSysPropertyString(String propertyName, String defaultValue)	  {
	    	//尝试获取租户级配置信息
	        String tenantPropValue = ConfigurationUtil.getString(String.format("%s_%s", RequestContext.getOrCreate().getTenantId(), propertyName));
	        if (null == tenantPropValue)	        {
	            //租户没有配置则取默认系统参数
	            return ConfigurationUtil.getString(propertyName, defaultValue);
	        }
	        return tenantPropValue;
	  }
	
	 public static Integer getSysPropertyInteger(String propertyName, Integer defaultValue)	  {
	    	//尝试获取租户级配置信息
	        Integer tenantPropValue = ConfigurationUtil.getInteger(String.format("%s_%s", RequestContext.getOrCreate().getTenantId(), propertyName));
	        if (null == tenantPropValue)	        {
	            //租户没有配置则取默认系统参数
	            return ConfigurationUtil.getInteger(propertyName, defaultValue);
	        }
	        return tenantPropValue;
	    }
	    
	 public static Long getSysPropertyLong(String propertyName, Long defaultValue)	  {
	    	//尝试获取租户级配置信息
	        Long tenantPropValue = ConfigurationUtil.getLong(String.format("%s_%s", RequestContext.getOrCreate().getTenantId(), propertyName));
	        if (null == tenantPropValue)	        {
	            //租户没有配置则取默认系统参数
	            return ConfigurationUtil.getLong(propertyName, defaultValue);
	        }
	        return tenantPropValue;
	    }

	 /**
	  * Unlike the other getters, it reads the raw string at both levels and converts it with
	  * IDataValueUtil.getBoolean, so tenant and global values are parsed the same way. The default
	  * is passed as the text true or false so that it goes through that same conversion.
	  */
	 public static Boolean getSysPropertyBoolean(String propertyName, Boolean defaultValue)	    {
	    	//尝试获取租户级配置信息
	        String val = ConfigurationUtil.getString(String.format("%s_%s", RequestContext.getOrCreate().getTenantId(), propertyName));            
	        if (null == val)	        {
	            //租户没有配置则取默认系统参数
	            return IDataValueUtil.getBoolean(ConfigurationUtil.getString(propertyName, defaultValue?"true":"false"));
	        }	        
	        return IDataValueUtil.getBoolean(val);
	  }
	 
	 /**
	  * Registers under the tenant-prefixed key, so another tenant can register the same name. A
	  * second registration for the same tenant throws and leaves the first value in place. Both
	  * register methods are static synchronized, so the contains check and the set cannot
	  * interleave between callers.
	  */
	 public static synchronized void registerSystemProperty(String propertyName, String value){
		 String key = String.format("%s_%s", RequestContext.getOrCreate().getTenantId(), propertyName);
		 if(System.getProperties().containsKey(key)){
			 throw new IllegalArgumentException(String.format("Already Contain System Property: %s=%s", key,System.getProperty(key)));
		 }
		 System.setProperty(key, value);
	 }
	 
	 public static synchronized void registerSystemPropertyDirect(String propertyName, String value){
		 if(System.getProperties().containsKey(propertyName)){
			 throw new IllegalArgumentException(String.format("Already Contain System Property: %s=%s", propertyName,System.getProperty(propertyName)));
		 }
		 System.setProperty(propertyName, value);
	 }
	
	 
	 
	 public static String getSysPropertyString(String propertyName)
	    {
	        return getSysPropertyString(propertyName, null);
	    }
	 
	 private static String getSysParamName(String sysParamName){
		 return DefaultApp_Prefix + "." + sysParamName;
	 }
	 
	 /**
	  * isParamEnabled builds its keys here; for example, prefix fi and filter_auto_optimize give
	  * fi.filter_auto_optimize.
	  */
	 private static String getSysParamName(String appPrefix, String sysParamName){
		 return appPrefix + "." + sysParamName;
	 }

	 /**
	  * A null type counts as disabled. Otherwise the type is lower-cased, so ES and es both read
	  * fi.ex-indexing.enable.es.
	  */
	 public static boolean isExternalIndexEnabled(String externalIndexType){
		 if(externalIndexType == null){
			 return false;
		 }
		 return getSysPropertyBoolean(External_Index_Enable_Prefix + externalIndexType.toLowerCase(), false);
	 }

	 public static boolean isESIndexEnabled(){
		 return isExternalIndexEnabled("es");
	 }

	 public static boolean isParamEnabled(String appPrefix, String sysParamName){
		return getSysPropertyBoolean(getSysParamName(appPrefix, sysParamName), false);
	 }
	
	 public static boolean isParamEnabled(String sysParamName){
		 return isParamEnabled(DefaultApp_Prefix, sysParamName);
	 }
	 
	 //是否启用指定模块的CDC服务
	 public static boolean isCDCServiceEnabled(String moduleName) {
		 // The module name is appended without lower-casing, so its case must match the configured
		 // key.
		 return getSysPropertyBoolean(CDC_Service_Enabled_Prefix + moduleName, false);
	 }
	 
	 
	 public static boolean isXDBAutoOptimizeEnabled(){
		 return isParamEnabled(FI_XDB_AUTO_Optimize_SliceHint);
	 }
	 
	 public static boolean isFilterAutoOptimizeEnabled(){
		 return isParamEnabled(FI_Filter_AUTO_Optimize);
	 }
	 
}
