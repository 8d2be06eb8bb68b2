/*
 * Converts the flex-field values of API import rows into the values stored on the target rows, in
 * three phases that the import framework calls in order. beginParseValue collects every raw flex
 * value, grouped by the base-data item that the flex field's base property refers to.
 * endParseValue matches those items to the base objects already loaded in the context and reads
 * their flex entity types in one batch. It then pre-loads the referenced dimension records and
 * flex values, and clears what it collected. execSetValue converts each row's value and reuses the
 * cached flex entity types, which are keyed by base-data primary key.
 */
package kd.bos.form.operate.imptapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.FlexEntityType;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.MasterBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.operate.webapi.FlexBasedataItem;
import kd.bos.form.operate.webapi.FlexEntityTypeReader;
import kd.bos.form.operate.webapi.FlexValueBasedataItem;
import kd.bos.form.operate.webapi.FlexValueCacheKey;
import kd.bos.form.operate.webapi.FlexValueReader;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IAssistantDataService;
import kd.bos.service.IBaseDataService;
import kd.bos.service.ServiceFactory;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;

import org.apache.commons.collections4.MapUtils;

class ApiFlexPropConverter extends ApiPropConverter
{

    private static final Log log = LogFactory.getLog(ApiFlexPropConverter.class);
    private static final String flex_log_out = "flex.log.out";

    /**
     * Set from the system property when the class loads, and read again from that property
     * whenever a change to the key is observed. When true, getFlexValue writes one extra info line
     * for each converted value.
     */
    private static boolean enableOutLog = false;

    static {
        enableOutLog = Boolean.parseBoolean(System.getProperty(flex_log_out));
        ConfigurationUtil.observeChange(flex_log_out, new ConfigurationChangeListener()
        {

            @Override
            public void onChange(Object key, Object newValue) {
                enableOutLog = Boolean.parseBoolean(System.getProperty(flex_log_out));
            }
        });
    }


    private static final String NUMBER = "number";
    private static final String BOS_IMPORT = "bos-import";
    private static final String FLEXTYPE = "flextype";
    private FlexEntityTypeReader flexEntityTypeReader;
    private FlexValueReader flexValueReader;
    
    /**
     * Maps a base-data primary key to its flex entity type. It is filled in endParseValue and
     * never cleared, so getFlexValue can skip a per-row read for keys already present.
     */
    Map<Object,FlexEntityType> baseFlexEntityTypes = new HashMap<>();
    

    // 该变量在beginParseValue时填充，在endParseValue结束时清空

	private final Map<BasedataItem, List<Object>> baseItems = new HashMap<>();

    /**
     * The flex entity type reader is bound to the model's entity name, so it is rebuilt each time
     * the context changes. The flex value reader is instead created lazily.
     */
    @Override
    public void setContext(ApiPropConvertContext context)
    {
        super.setContext(context);
        this.flexEntityTypeReader =
                new FlexEntityTypeReader(context.getModel().getDataEntityType().getName());
    }

    public FlexProp getFlexProp()
    {
        return (FlexProp)super.getProp();
    }

    /**
     * The value comes from ApiPropConvertSeq, and its position relative to other converters
     * decides when this one runs.
     */
    @Override
    public int getConvertSeq()
    {
        return ApiPropConvertSeq.FlexProp.getValue();
    }

    @Override
    public void beginParseValue(RowMapper rowMapper, Object value)
    {
        FlexProp fp = getFlexProp();

        // 获取基础资料属性值，并且建立基础资料项
        Object val = rowMapper.getValueFromSourceObj(fp.getBasePropertyKey(), false);
        // The cast requires that the converter registered for the base property key is an
        // ApiBasedataPropConverter; any other type throws ClassCastException.
        ApiBasedataPropConverter basePropConverter =
                (ApiBasedataPropConverter)getContext().getPropConverter(fp.getBasePropertyKey());
        BasedataItem bi = basePropConverter.buildBasedataItem(rowMapper, val);
		// When the normal build gives nothing, a map value that carries an id still gets an item,
		// so its flex values are tracked under that id.
		bi = tryBuildFlexBasedataItemIfNull(bi, basePropConverter, rowMapper, val);

        // 如果弹性域值不为null，且同时基础资料值不为null，则将该弹性域值添加到map中。
        Object flexValue = rowMapper.getValueFromSourceObj(fp.getName(), false);
        // A row adds nothing when its base value or its flex value is missing. Values for the same
        // base item, as judged by BasedataItem equality, collect in one list, and duplicates are
        // kept.
        if (flexValue != null && bi != null)
        {
            List<Object> flexValues = baseItems.get(bi);
            if (flexValues == null)
            {
            	flexValues = new ArrayList<>();
            	baseItems.put(bi, flexValues);
            }

            flexValues.add(flexValue);
        }
    }

	/**
	 * Returns the given item unchanged when it is present. Otherwise only a map containing the key
	 * id produces a FlexBasedataItem; any other value, including null, gives null.
	 */
	private BasedataItem tryBuildFlexBasedataItemIfNull(BasedataItem bi, ApiBasedataPropConverter basePropConverter, RowMapper rowMapper, Object val) {
		if (bi != null) {
			return bi;
		}

		if (!(val instanceof Map)) {
			return null;
		}

		@SuppressWarnings("unchecked")
		Map<String, String> map = (Map<String, String>) val;
		if (!map.containsKey("id")) {
			return null;
		}
		return createFlexBasedataItem(basePropConverter, rowMapper, val);
	}

	/**
	 * Builds an item that describes how to find the base record by search key and value, and keeps
	 * the map's id as its pk. The search field is the map's importprop entry. When that is blank,
	 * the field is number if the map has that key and name otherwise, translated through the
	 * converter's default import prop. Example: {id, number:A01} with no importprop searches the
	 * converted number field for A01.
	 */
	private FlexBasedataItem createFlexBasedataItem(ApiBasedataPropConverter basePropConverter, RowMapper rowMapper, Object val) {
		if (!(val instanceof Map)) {
			return null;
		}

		// Without a referenced base type no item can be built.
		BasedataEntityType bdType = basePropConverter.getRefBDType(rowMapper);
		if (bdType == null) {
			return null;
		}
		@SuppressWarnings("unchecked")
		Map<String, String> map = (Map<String, String>) val;

		String importprop = map.get("importprop");
		String dataType;
		if (StringUtils.isBlank(importprop)) {
			importprop = map.containsKey(NUMBER) ? NUMBER : "name";
			BasedataEntityType refPropType = (BasedataEntityType) basePropConverter.getBasedataProp().getComplexType();
			dataType = basePropConverter.convertDefaultImportProp(refPropType, importprop);
		} else {
			dataType = importprop;
		}

		String searchValue = map.get(importprop);

		MasterBasedataProp masterIdProp = null;
		BasedataEntityType refMasterType = null;
		// The search key gets the master property's name and a dot as prefix only when
		// getMasteridType returns 2 and that property is found. For example, a property named
		// masterid with field number gives masterid.number. Otherwise the field is used alone.
		if (bdType.getMasteridType() == 2) {
			masterIdProp = (MasterBasedataProp) bdType.findProperty(bdType.getMasteridPropName());
			if (masterIdProp != null) {
				refMasterType = (BasedataEntityType) masterIdProp.getComplexType();
			}
		}

		String searchKey;
		if (refMasterType == null) {
			searchKey = dataType;
		} else {
			searchKey = masterIdProp.getName() + "." + dataType;
		}

		// When there is no searchable field the value is not tracked at all.
		if (StringUtils.isBlank(searchKey)) {
			return null;
		}

		Long useOrgId = basePropConverter.getUseOrgId(rowMapper);
		FlexBasedataItem item = new FlexBasedataItem(basePropConverter.getProp().getName(), bdType.getName(), bdType, useOrgId, searchKey, searchValue);
		// The pk is taken from the map's id. endParseValue and preLoadFlexData look up the base
		// object by this id, not by the search key.
		item.setPkId(map.get("id"));
		return item;
	}

	/**
	 * 解析完所有记录后，需要通过<b>一次查询</b>直接读取所有所需的弹性域类型
	 */
    @Override
    public void endParseValue()
    {
    	BasedataEntityType bt = getBasedataType();
        // These are the base objects already loaded for this base type's entity name, keyed by
        // primary key.
        Map<Object, DynamicObject> map = getContext().getBaseObjs().get(bt.getName());

    	// 如果基础资料值没有满足条件的数据，那么可直接退出
    	if (map == null) {
    		baseItems.clear();
    		return;
    	}
    		
        // The array has one slot per collected item, in the map's iteration order. A slot stays
        // null when no loaded object matches its pk.
        DynamicObject[] baseObjs = new DynamicObject[baseItems.size()];

        int idx = 0;
        for (BasedataItem item : baseItems.keySet())
        {
        	// Ordinary items use the pk that the base-data converter resolved, while a
        	// FlexBasedataItem carries its own id taken from the input map.
        	Object pk = getContext().getBasePKs().get(item);
			if (item instanceof FlexBasedataItem) {
				pk = ((FlexBasedataItem)item).getPkId();
			}
            baseObjs[idx++] = map.get(pk);
        }

        // 获取所有基础资料在各自主数据及辅数据包上绑定的弹性域类型
        this.baseFlexEntityTypes
                .putAll(this.flexEntityTypeReader.read(getFlexProp(), getBasedataProp(), baseObjs));

        // Pre-loading depends on baseFlexEntityTypes being filled just above, because items
        // without a flex type are skipped. A business exception raised here is only logged, and
        // the import continues without the pre-loaded data.
        try 
        {
    		preLoadFlexData(baseObjs);
		} catch (KDBizException e) {
			log.error(e);
			baseItems.clear();
		}
        
       // Clearing releases the collected values, so the next parse starts with an empty map.
       baseItems.clear();
    }

    /**
     * Only a KDBizException is recorded as an error on the row's Excel index; any other exception
     * propagates. Both the conversion and the model write can raise it, for example when the base
     * value is missing or a key matches no dimension.
     */
    @Override
    protected void execSetValue(RowMapper rowMapper, DynamicObject activeRow, Object value)
    {
    	//只处理服务内验证不过的，其他抛出异常
    	try {
    		Object flexValue = getFlexValue(getFlexProp(), value, rowMapper);
    		getContext().getModel().setFieldValueForWebApi(getFlexProp(), activeRow, flexValue, getContext().isCheckImportable());
    	}catch(Exception e) {
    		if(e instanceof KDBizException) {
    			getContext().addErrorInfo(rowMapper.getExcelRowIndex(), e.getMessage());
    		}else {
    			throw e;
    		}
    	}
    }
    
    /**
     * Returns null, non-map values and maps that already carry an id unchanged. For any other map,
     * the base value must already be set on the target row, because the flex type is found through
     * that base object's pk. The caller's map is modified: flextype is removed and keys may be
     * renamed.
     */
    @SuppressWarnings("unchecked")
    private Object getFlexValue(FlexProp flexProp, Object flexValue, RowMapper rowMapper)
    {
        Object result = null;

        if (flexValue == null)
            return flexValue;
        if (!(flexValue instanceof Map))
            return flexValue;

        // 已带id的值直接使用
        if(((Map<String, String>) flexValue).containsKey("id")) {
        	return flexValue;
        }

        Map<String, Object> flexVal = (Map<String, Object>)flexValue;
        // 获取弹性域依赖的基础资料属性
        IDataEntityProperty refProp = getContext().getModel()
                .getProperty(flexProp.getBasePropertyKey());
        // When the base property key does not name a BasedataProp, the result is null, so the
        // field is set to null.
        if (!(refProp instanceof BasedataProp))
        {
            return result;
        }
        // 借助临时行对象，获取基础资料值
        BasedataProp baseProp = (BasedataProp)refProp;
        // A row model over the target object reads the base property as the row holds it now. The
        // base field must therefore be set on this row before this converter runs, or the error
        // below is thrown.
        RowDataModel rowDataModel =
                new RowDataModel(rowMapper.getTargetObj().getDataEntityType().getName(),getContext()
                        .getModel().getDataEntityType());
        rowDataModel.setRowContext(rowMapper.getTargetObj());
        Object baseObj = rowDataModel.getValue(baseProp.getName());
        if (!(baseObj instanceof DynamicObject))
        {
            String errMsg = String.format(
                    ResManager.loadKDString("弹性域字段“%1$s”依赖的基础资料字段“%2$s“未录入",
                            "ApiFlexPropConverter_0", BOS_IMPORT),
                    flexProp.getDisplayName().toString(), baseProp.getDisplayName().toString());
            throw new KDBizException(errMsg);
        }

        // 如果该基础资料的弹性域类型已获取，则优先直接使用，避免重复获取。

        Object pk = ((DynamicObject) baseObj).getPkValue();
        if (enableOutLog) {
        	log.info("----begin--this.flexEntityTypeReader.read----" + ((DynamicObject)baseObj).getPkValue());
		}
        FlexEntityType flexEntityType = null;
        // A type cached by endParseValue is reused; on a miss the type is read for this one
        // object.
        if(baseFlexEntityTypes.containsKey(pk)) {
        	flexEntityType = baseFlexEntityTypes.get(pk);
        }else {
        	flexEntityType =
                      this.flexEntityTypeReader.read(flexProp, baseProp, (DynamicObject)baseObj);
        	log.info("kd.bos.form.operate.imptapi.ApiFlexPropConverter.getFlexValue----数据>5000或缓存无效！！");
        }
        // When the base object has no flex type, the result is null.
        if (flexEntityType == null)
        {
            return result;
        }
        
        //number与name相同/不同的处理,same:去除flextype字段，value不变，当name与number不一样时，要转换name值
        preFlexValueNamebyNumber(flexVal,flexEntityType);
        
        // 找出不属于任何维度的数据
		Map<String, Object> cloneValues = new HashMap<>(flexVal);
        // Keys left in the copy after every dimension name is removed are values that match no
        // dimension. Example: with dimensions A and B, the input {A:1, C:2} leaves C. A dimension
        // with a null name only adds placeholder text to the logged list.
        List<String> flexProps = new ArrayList<String>(64);
        for (FlexProperty prop : flexEntityType.getFlexProperties()) {
        	if(prop.getName() != null) {
				cloneValues.remove(prop.getName().toString());
				flexProps.add(prop.getName().toString());
			}else {
				flexProps.add(ResManager.loadKDString("维度名称当前语言下为空", "ApiFlexPropConverter_5", BOS_IMPORT));
			}
			
		}
        
        if (!cloneValues.isEmpty()) {
        	log.warn("----end--this.flexEntityTypeReader.read----存在找不到维度的数据--" + cloneValues.keySet() + "--查到的维度" + flexProps);
        	// Unmatched keys fail the row only when the context asks for property checking;
        	// otherwise they are just logged.
        	if(getContext().isCheckFlexProperty()) {
        		checkFlexProperty(cloneValues, flexProp);
        	}
        }

        // The reader receives the whole value map, unmatched keys included.
        result = getFlexValueReader()
                .getFlexValue(baseProp, flexProp, flexEntityType, flexVal,((DynamicObject)baseObj).getPkValue());

        return result;
    }


	/**
	 * Builds one message per unmatched key, joined by a full-width semicolon, then replaces the
	 * last separator with a full stop and throws. This reports all unknown keys of a row in a
	 * single error. An empty map throws nothing.
	 */
	private void checkFlexProperty(Map<String, Object> cloneValues, FlexProp flexProp) {
		StringBuilder errorStr = new StringBuilder();
		for(Entry<String, Object> entry : cloneValues.entrySet()) {
			String message = String.format(ResManager.loadKDString("%1$s的值“%2$s“不存在或者依赖的基础资料未启用该维度", "ApiFlexPropConverter_6", BOS_IMPORT), flexProp.getDisplayName(),entry.getKey());
			errorStr.append(message).append("；");
		}
		if(errorStr.length() > 0) {
			errorStr.deleteCharAt(errorStr.lastIndexOf("；"));
			errorStr.append("。");
			throw new KDBizException(errorStr.toString());
		}
	}

	/**
	 * Always removes the flextype entry. Only when that entry equalled number are values keyed by
	 * a dimension's number moved to the dimension's name, and only where name and number differ.
	 * Example: a dimension with number D01 and name Color turns {flextype:number, D01:red} into
	 * {Color:red}.
	 */
	private void preFlexValueNamebyNumber(Map<String, Object> flexVal,FlexEntityType flexEntityType) {
		if (NUMBER.equals(flexVal.remove(FLEXTYPE))  ) {
			for (FlexProperty prop : flexEntityType.getFlexProperties()) {
		    	String propNumber = prop.getNumber();
		    	Object value = flexVal.get(propNumber);
		    	
		    	if(value == null || prop.getName() == null) {
		    		continue;
		    	}
		    	String propName = prop.getName().toString();
		    	if(StringUtils.isNotEmpty(propName) && !propName.equals(propNumber)) {
		    		flexVal.put(propName, value);
		    		flexVal.remove(prop.getNumber());
		    	}
			}
		}
	}
    
    /**
     * Works in three steps. First it creates one cache key for each non-empty flex value of every
     * collected item that has a known flex type. Next it groups the base-data dimension values by
     * entity and search key, and queries the base records for each group. Last it reads the flex
     * values for all cache keys at once.
     */
    @SuppressWarnings("unchecked")
    private void preLoadFlexData( DynamicObject[] baseObjs)
    {
        //1、筛选出需要加载弹性域数据的基础数据主键ID及后台的弹性域依赖主属性
        Map<String,Map<String,List<FlexValueBasedataItem>>> groupMap = new HashMap<>();
        Set<FlexValueCacheKey> cacheKeyAllList = new HashSet<>();
        for(Entry<BasedataItem, List<Object>> item :baseItems.entrySet()) {
        	 Object pk = getContext().getBasePKs().get(item.getKey());
			if (item.getKey() instanceof FlexBasedataItem) {
				pk = ((FlexBasedataItem) item.getKey()).getPkId();
			}
			// Items whose pk was never resolved, or whose pk has no flex type, are skipped, so
			// their rows get no pre-loaded values.
			if(pk == null) {
				continue;
			}
        	FlexEntityType flexEntityType = baseFlexEntityTypes.get(pk);
        	if (flexEntityType == null) {
        		log.info("----preLoadFlexData----pk=" + pk + "----item.key=" + item.getKey() + "----item.value=" +item.getValue());
        		continue;
			}
        	List<Object> flexValues = item.getValue();
        	for (Object val : flexValues) {
        		Map<String, Object>  flexValue = (Map<String, Object>)val;
        		// A null or empty value map produces no cache key.
        		if(MapUtils.isEmpty(flexValue)) {
        			continue;
        		}
        		FlexValueCacheKey cacheKey = FlexValueCacheKey.create(getBasedataProp(), getFlexProp(), flexEntityType, flexValue, pk);
        		cacheKeyAllList.add(cacheKey);
        		flexItemGroup(groupMap,cacheKey,flexEntityType);
			}
		}
        
        Long mainOrgId = getContext().getMainOrgId();
        Map<String,Map<Object, DynamicObject>> baseObjMap = new HashMap<>();
        
        // For each entity and search key, ordinary base values are queried together under one IN
        // filter. Assistant values are split by assistant type id, because each type needs its own
        // org and group filters.
        for(Entry<String,Map<String, List<FlexValueBasedataItem>>> baseFlexValues : groupMap.entrySet()) {
        	
        	String entityName = baseFlexValues.getKey();
     	        Map<String, List<FlexValueBasedataItem>> searchKeyMap = baseFlexValues.getValue();
        	   for(Entry<String,List<FlexValueBasedataItem>> searchKeyEntry :  searchKeyMap.entrySet()) {
        		   List<String> searchVal = new ArrayList<>(16);
        		   Map<String, List<String>> groupAssistList = new HashMap<>(16);
        		   BasedataProp tempProp = null;
        		   AssistantProp assistProp = null;
        		   BasedataProp itemProp = null;
        		   for (FlexValueBasedataItem item : searchKeyEntry.getValue()) {
        			   tempProp = item.getBasedataProp(); 
        			   if(tempProp instanceof AssistantProp) {
        				   assistProp = (AssistantProp) tempProp;
        				   List<String> assSearchVal = groupAssistList.get(assistProp.getAsstTypeId());
        				   if(assSearchVal == null) {
        					   assSearchVal = new ArrayList<String>(10);
        					   groupAssistList.put(assistProp.getAsstTypeId(), assSearchVal);
        				   }
        				   assSearchVal.add(item.getSearchValue());
        			   }else {
        				   // The first non-assistant property in the group supplies the base type
        				   // for the forbid-status filter.
        				   if(itemProp == null) {
        					   itemProp = tempProp;
        				   }
        				   searchVal.add(item.getSearchValue());
        			   }
				}
        		    if(itemProp != null) {
        		    	List<QFilter> filters = new ArrayList<QFilter>(10);
        		    	filters.add(new QFilter(searchKeyEntry.getKey(), "in", searchVal));
        		    	addFilter(filters,entityName,mainOrgId, itemProp);
        		    	getFlexValueReader().getBaseValues(baseObjMap, entityName, searchKeyEntry.getKey(),filters.toArray(new QFilter[0]));
        		    } 
        		    
        		    for(Entry<String, List<String>> groupAssist : groupAssistList.entrySet()) {
        		    	List<QFilter> filters = new ArrayList<QFilter>(10);
        		    	filters.add(new QFilter(searchKeyEntry.getKey(), "in", groupAssist.getValue()));
        		    	// The grouping key is the assistant type id stored as a string, parsed
        		    	// back to a long for the filter; a non-numeric id throws
        		    	// NumberFormatException.
        		    	addAssistPropFilter(filters,entityName,mainOrgId, assistProp,Long.parseLong(groupAssist.getKey()));
        		    	getFlexValueReader().getAssistBaseValues(baseObjMap, entityName, searchKeyEntry.getKey(), groupAssist.getKey(),filters.toArray(new QFilter[0]));
        		    }
        	 }
        }
        // Runs once, after all groups are queried, and passes the collected base records together
        // with every cache key to the reader.
        getFlexValueReader().getFlexValues(baseObjMap, cacheKeyAllList);
    }
    
    /**
     * For each dimension of the cache key that is base data, splits its value at the first := into
     * search field and value. For example, number:=A01 gives number and A01, while text without :=
     * gives the whole text and an empty value. Items searched by id, or already in the context's
     * base PK map, are not queued for a query.
     */
    private void flexItemGroup(Map<String,Map<String, List<FlexValueBasedataItem>>> filterMap,FlexValueCacheKey cacheKey, FlexEntityType flexEntityType) {
    	
    	Long mainOrgId = getContext().getMainOrgId();
    	 for(int i = 0 ; i < cacheKey.getFlexItems().size() ; i++) {
    		 String itemPropName = cacheKey.getFlexItems().get(i);
    		   IDataEntityProperty flexItemProp = flexEntityType.findProperty(itemPropName);
    		   if (flexItemProp instanceof BasedataProp) {
				   String fv[] = cacheKey.getFlexItemValues().get(i).split(":=", 2);
				   if(fv == null ) {
					   fv = new String[] {"",""};
				   }
				   if (fv != null && fv.length == 1) {
					   String temp = fv[0]; 
					   fv = new String[] {temp, ""};
				   }
					BasedataProp flexItemBaseProp = (BasedataProp) flexItemProp;
					FlexValueBasedataItem flexValueBaseItem = new FlexValueBasedataItem(
							flexItemProp.getName(),
							flexItemBaseProp.getBaseEntityId(),
							(BasedataEntityType)flexItemBaseProp.getComplexType(),
							mainOrgId, fv != null ? fv[0] : "", fv != null ? fv[1] : "");
					flexValueBaseItem.setCacheKey(cacheKey);
					flexValueBaseItem.setBasedataProp(flexItemBaseProp);

					if(!"id".equals(fv[0]) && !getContext().getBasePKs().containsKey(flexValueBaseItem)){
						Map<String, List<FlexValueBasedataItem>> serchKeyMap = filterMap.computeIfAbsent(flexValueBaseItem.getEntityNumber(), k -> new HashMap<>());
						List<FlexValueBasedataItem> list = serchKeyMap.computeIfAbsent(flexValueBaseItem.getSearchKey(),k -> new ArrayList<>());
						list.add(flexValueBaseItem);
					}
					// Assistant items are tagged with their assistant type id; the same object is
					// already referenced from the group list.
					if (flexItemProp instanceof AssistantProp) {
						AssistantProp assistantProp = (AssistantProp)flexItemProp;
						flexValueBaseItem.setBizTag(assistantProp.getAsstTypeId());
					}
				}
    	 }
    }
    
	/**
	 * Adds the org filter only when the main org is neither null nor zero. Adds a forbid-status !=
	 * 0 filter only when the type declares a forbid-status field that is stored in the database.
	 */
	private void addFilter(List<QFilter> filters,String entityName,Long mainOrgId, BasedataProp flexItemProp) {
        BasedataEntityType type = (BasedataEntityType)flexItemProp.getComplexType();
        String forbidStatusKey = type.getForbidStatus();
        if(!(mainOrgId == null || mainOrgId == 0)){
            QFilter filter = getBaseDataFilterFromCache(entityName,mainOrgId);
            filters.add(filter);
        }

        if (StringUtils.isNotBlank(forbidStatusKey) && !type.getProperty(forbidStatusKey).isDbIgnore()) {
            filters.add(new QFilter(forbidStatusKey, "!=", "0"));
        }
    }
    /**
     * Caches the org filter in the context map under the entity name directly followed by the org
     * id, so entity bd_x with org 100 gives bd_x100. When the context has no map, the service is
     * asked every time.
     */
    private QFilter getBaseDataFilterFromCache(String entityName, Long mainOrgId){
        Map<String, QFilter> entityOrgIdQFilterMapping = getContext().getEntityOrgIdQFilterMapping();
        String cacheKey = entityName + mainOrgId;
        if(entityOrgIdQFilterMapping != null && entityOrgIdQFilterMapping.containsKey(cacheKey)){
            log.info("getBaseDataFilterFromCache find cache key success,cacheKey is "+cacheKey);
            return entityOrgIdQFilterMapping.get(cacheKey);
        }
        log.info("getBaseDataFilterFromCache find cache key fail,cacheKey is "+cacheKey);
        IBaseDataService baseDataService = getContext().getModel().getService(IBaseDataService.class);
        QFilter baseDataFilter = baseDataService.getBaseDataFilter(entityName,mainOrgId);
        if(entityOrgIdQFilterMapping != null){
            entityOrgIdQFilterMapping.put(cacheKey,baseDataFilter);
        }
        return baseDataFilter;
    }
    
    /**
     * After the org and forbid filters, appends a condition that group equals the assistant type
     * id.
     */
    private void addAssistPropFilter(List<QFilter> filters,String entityName,Long mainOrgId, BasedataProp flexItemProp,long assistTypeId) {

    	addAssistFilter(filters, entityName, mainOrgId, flexItemProp,assistTypeId);
    	if(flexItemProp instanceof AssistantProp){
    		filters.add(new QFilter("group", "=", assistTypeId));
    	}
    }
    private void addAssistFilter(List<QFilter> filters,String entityName,Long mainOrgId, BasedataProp flexItemProp, long assistTypeId) {
        BasedataEntityType type = (BasedataEntityType)flexItemProp.getComplexType();
        String forbidStatusKey = type.getForbidStatus();
        if(!(mainOrgId == null || mainOrgId == 0)){
            QFilter filter = getAssistFilterFromCache(assistTypeId,mainOrgId);
            filters.add(filter);
        }

        if (StringUtils.isNotBlank(forbidStatusKey) && !type.getProperty(forbidStatusKey).isDbIgnore()) {
            filters.add(new QFilter(forbidStatusKey, "!=", "0"));
        }
    }

    /**
     * The key is the type id, a dash and the org id, for example 5-100. A null filter from the
     * service is not cached, so it is requested again on the next call.
     */
    private QFilter getAssistFilterFromCache(long assistTypeId, Long mainOrgId){
        Map<String, QFilter> assistantOrgIdQFilterMapping = getContext().getAssistantOrgIdQFilterMapping();
        String cacheKey = assistTypeId + "-" + mainOrgId;
        if(assistantOrgIdQFilterMapping != null && assistantOrgIdQFilterMapping.containsKey(cacheKey)){
            return assistantOrgIdQFilterMapping.get(cacheKey);
        }
        IAssistantDataService assistantDataService = ServiceFactory.getService(IAssistantDataService.class);
        QFilter filter = assistantDataService.getAssistantDataFilter(assistTypeId,mainOrgId);
        if(assistantOrgIdQFilterMapping != null && filter!=null){
            assistantOrgIdQFilterMapping.put(cacheKey,filter);
        }
        return filter;
    }

    /**
     * Throws through getBasedataProp when the base property key does not name base data.
     */
    private BasedataEntityType getBasedataType()
    {
        BasedataProp baseProp = getBasedataProp();
        return (BasedataEntityType)baseProp.getComplexType();
    }

    /**
     * Throws a KDBizException that names the flex field's display name when the model's property
     * for the base key is not a BasedataProp.
     */
    private BasedataProp getBasedataProp()
    {
        FlexProp fp = getFlexProp();
        IDataEntityProperty refProp =
                getContext().getModel().getProperty(fp.getBasePropertyKey());
        if (!(refProp instanceof BasedataProp))
        {
            String errMsg = String.format(
                    ResManager.loadKDString("弹性域字段“%s”依赖的基础资料字段未定义",
                            "ApiFlexPropConverter_1", BOS_IMPORT),
                    fp.getDisplayName().toString());
            throw new KDBizException(errMsg);
        }

        return (BasedataProp)refProp;
    }

	/**
	 * Created lazily from the converted web API context, so the context must be set first.
	 * setFlexValueReader lets a reader be supplied instead.
	 */
	public FlexValueReader getFlexValueReader() {
		if(flexValueReader == null) {
			flexValueReader = new FlexValueReader(getContext().convert2WebApiApiPropConvertContext());
		}
		return flexValueReader;
	}
	public void setFlexValueReader(FlexValueReader flexValueReader) {
		this.flexValueReader = flexValueReader;
	}

}
