/*
 * Manages which logical tables are bound to a department and builds tree views of those bindings
 * for the UI. Both tree builders first index rows by ID and tag them with icon and drag flags by
 * TYPE. They then attach each row to its parent's CHILDREN list, or to the root list when no
 * parent is found. saveSchemaGrant replaces a department's bindings, then loads each bound table's
 * fields and hands them to schemaService.asyncWork. queryDepSchema reports per-department category
 * totals as JSON text.
 */
package com.telvorix.center.schema.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.telvorix.center.schema.dao.SchemaDao;
import com.telvorix.center.schema.dao.SchemaGrantDao;
import com.telvorix.center.schema.model.DpLogicColumn;
import com.telvorix.center.schema.model.DpLogicTable;
import com.telvorix.center.schema.model.DpLogicTableDept;
import com.telvorix.center.schema.service.SchemaGrantService;
import com.wa.framework.Page;
import com.wa.framework.Pageable;
import com.wa.framework.QueryConditions;
import com.wa.framework.dictionary.dao.SysDictionaryDao;
import com.wa.framework.log.ExpLog;
import com.wa.framework.service.BaseService;
import com.wa.framework.user.model.SysDepartment;
import com.wa.framework.user.model.SysUser;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@ExpLog(type = "部门目录管理Service")
public class SchemaGrantServiceImpl extends BaseService implements SchemaGrantService {
	@Autowired
	private SchemaGrantDao schemaGrantDao;

	@Autowired
	private SysDictionaryDao sysDictionaryDao;

	@Autowired
	private BaseService baseService;

	@Autowired
	private SchemaServiceImpl schemaService;

	@Autowired
	private SchemaDao schemaDao;

	@Override
	public List<Map<String, Object>> getSchemaGrantList(String[] excludeIds) {
		List<Map<String, Object>> list = schemaGrantDao.getSchemaGrantList(excludeIds);
		if(list != null && !list.isEmpty()){
			return getSchemaTree(list);
		}
		return null;
	}

	@Override
	public List<Map<String, Object>> getSchemaGrantListByDeptId(String deptId,String versionId) {
		List<Map<String, Object>> list = schemaGrantDao.getSchemaGrantListByDeptId(deptId,versionId);
		if(CollectionUtils.isNotEmpty(list)){
			return getSchemaTree(list);
		}
		return null;
	}

	/**
	 * Makes two passes, and the first must finish before the second so that a parent listed after
	 * its child is still found. TYPE must be a BigDecimal: 1 gives a non-draggable folder, 2 a
	 * table without a drag key, and any other value a non-draggable field. Example: rows A (ID
	 * "1", no PARENTID) and B (ID "2", PARENTID "1") give root [A] with A.CHILDREN = [B]. Rows are
	 * changed in place, and a duplicate ID makes the later row the one children attach to.
	 */
	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> getSchemaTree(List<Map<String, Object>> list) {
		Map<String, Map<String, Object>> all  = new HashMap<String, Map<String, Object>>();
		List<Map<String, Object>>   root = new LinkedList<Map<String, Object>>();
		for(Map<String, Object> map : list){
			all.put((String)map.get("ID"), map);
			BigDecimal type = (BigDecimal)map.get("TYPE");
			if(type != null){
				if(type.intValue() == 1){
					map.put("icon", "app/images/schema/folder.png");
					map.put("drag", false);
				}else if(type.intValue() == 2){
					map.put("icon", "app/images/schema/table.png");
				}else{
					map.put("icon", "app/images/schema/field.png");
					map.put("drag", false);
				}
			}
		}
		// A missing PARENTID, or one naming an ID absent from this list, makes the row a root.
		for(Map<String, Object> map : list){
			String pid =  MapUtils.getString(map, "PARENTID");
			Map<String, Object> parent = all.get(pid);
			if(parent != null ){
				List<Map<String, Object>> children = (List<Map<String, Object>>) parent.get("CHILDREN");
				if(children == null){
					children = new LinkedList<Map<String, Object>>();
					parent.put("CHILDREN", children);
				}
				children.add(map);
			}else{
				root.add(map);
			}
		}
		return root;
	}

	@Override
	public Map<String, Object> queryDepSchema() {
		Map<String, Object> resMap = new HashMap<String,Object>();
		//查询企业用户部门所有数据集目录时间序列情况（已发布总数）
		JSONArray ent = getTimeSeriesDistribution();
		// Stored as JSON text, not as an array object.
		resMap.put("QIYESERIES", ent.toString());
		return resMap;
	}

	/**
	 * 企业用户部门所有数据集目录时间序列情况（已发布总数）
	 * @return 每项为 [部门名称, 主题, 总数]
	 */
	private JSONArray getTimeSeriesDistribution() {
		JSONArray array = new JSONArray();

		// Runs one DAO query per department, using the department code.
		List<SysDepartment> list = this.findAll(SysDepartment.class);
		if(list != null && !list.isEmpty()){
			for(SysDepartment sd : list){
				List<Map<String,Object>> series = schemaGrantDao.querySchemaByBmbm(sd.getCode());
				if(series != null && series.size() > 0){
					for(Map<String,Object> map : series){
						JSONArray arrayDic = new JSONArray();
						arrayDic.add(sd.getDepartmentName());
						arrayDic.add(MapUtils.getString(map, "CATEGORY","")); //主题
						// A missing TOTAL falls back to "", which Integer.valueOf rejects with a
						// NumberFormatException. Decimal text is rejected the same way.
						arrayDic.add(Integer.valueOf(MapUtils.getString(map, "TOTAL","")));
						array.add(arrayDic);
					}
				}
			}
		}
		return array;
	}

	/**
	 * Any number of resIds, including none or null, is accepted. With none, the call only clears
	 * the department's bindings. versionConfigIds is paired with resIds by index, so it must be at
	 * least as long or an ArrayIndexOutOfBoundsException is thrown. user must not be null.
	 */
	@Override
	public void saveSchemaGrant(String[] resIds, String[] versionConfigIds,String versionId,String deptId,SysUser user,String realPath) throws JSONException {
		//保存时删除deptId下的所有已绑定的数据集
		QueryConditions queryConditions = new QueryConditions();
		// The filter is on DEPT_ID alone, so bindings under every version are removed, not only
		// those for versionId.
		queryConditions.addEq(DpLogicTableDept.DEPT_ID, deptId);
		List<DpLogicTableDept> dpLogicTableDeptList = this.baseDao.find(DpLogicTableDept.class, queryConditions);
		for(DpLogicTableDept depTable:dpLogicTableDeptList){
			this.baseDao.delete(depTable);
		}
		if (ArrayUtils.isNotEmpty(resIds)) {
			// Index that keeps versionConfigIds in step with resIds.
			int i = 0;
			for (String id:resIds) {
				DpLogicTableDept	dpLogicTableDept = new DpLogicTableDept();
				dpLogicTableDept.setDeptId(deptId);
				// The department is looked up again on each pass, and deptId must exist or getCode
				// fails.
				dpLogicTableDept.setDeptCode(this.findById(SysDepartment.class, deptId).getCode());
				dpLogicTableDept.setLogicTableId(id);
				dpLogicTableDept.setCreateTime(new Date());
				dpLogicTableDept.setCreateUser(user.getUsername());
				dpLogicTableDept.setVersionId(versionId);
				dpLogicTableDept.setVersionConfigId(versionConfigIds[i]);
				this.add(dpLogicTableDept);

				DpLogicTable logicTable = this.baseDao.get(DpLogicTable.class, id);
				// Loads the table's field list with the false flag before both are passed on
				// together with deptId, realPath and versionId.
				List<DpLogicColumn> list = schemaDao.getFieldList(logicTable,false);
				schemaService.asyncWork(logicTable,deptId,realPath,list,versionId);
				i++;
			}
		}
	}

	public Pageable<DpLogicColumn> getDetail(String id, String versionId, Page page) {
		return schemaGrantDao.getDetail(id,versionId,page);
	}

	public DpLogicTable getSchema(String id){
		return baseDao.get(DpLogicTable.class, id);
 	};

	@SuppressWarnings("unchecked")
	@Override
	public List<Map<String, Object>> getVersionSchemaGrantList(String status, String versionId) {
		List<Map<String, Object>> versionList = new LinkedList<Map<String, Object>>();
		List<Map<String, Object>> list = schemaGrantDao.getVersionSchemaGranList(status,versionId);
		Map<String, Object> version = new HashMap<String, Object>();
		if(CollectionUtils.isNotEmpty(list)){
			Map<String, Map<String, Object>> all  = new HashMap<String, Map<String, Object>>();
			List<Map<String, Object>>   root = new LinkedList<Map<String, Object>>();
			for(Map<String, Object> map : list){
				all.put((String)map.get("ID"), map);
				BigDecimal type = (BigDecimal)map.get("TYPE");
				if(type != null){
					if(type.intValue() == 1){
						map.put("icon", "app/images/schema/folder.png");
						map.put("drag", false);
					}else if(type.intValue() == 2){
						map.put("icon", "app/images/schema/table.png");
					}else{
						map.put("icon", "app/images/schema/field.png");
						map.put("drag", false);
					}
				}
			}
			// Both values are taken from the first row where they are not blank. versionConfigId
			// is collected but not put into the result.
			String versionName = null;
			String  versionConfigId = null;
			for(Map<String, Object> map : list){
				String pid =  (String) map.get("PID");
				if(StringUtils.isBlank(versionName)){
					versionName = MapUtils.getString(map, "VERSION", "");
				}
				if(StringUtils.isBlank(versionConfigId)){
					versionConfigId = MapUtils.getString(map, "TABLE_VERSION_CONFIG_ID", "");
				}
				Map<String, Object> parent = all.get(pid);
				// Links by PID, not PARENTID, and only when child and parent share a VERSION.
				// Example: a child with VERSION "b" whose PID points to a parent with VERSION "a"
				// is placed at the top level under the version node.
				if(parent != null && StringUtils.equals(MapUtils.getString(map,"VERSION"), MapUtils.getString(parent, "VERSION"))){
					List<Map<String, Object>> children = (List<Map<String, Object>>) parent.get("CHILDREN");
					if(children == null){
						children = new LinkedList<Map<String, Object>>();
						parent.put("CHILDREN", children);
					}
					children.add(map);
				}else{
					root.add(map);
				}
			}
			version.put("CHILDREN",root);
			version.put("SCHEMANAME",versionName);
			version.put("ID",versionId);
		}
		// These keys are set even when no rows were found, so the node still renders as a folder.
		version.put("TYPE",1);
		version.put("icon","app/images/schema/folder.png");
		version.put("drag",false);
		versionList.add(version);
		return versionList;
	}

	@Override
	public List<Map<String, Object>> getVersionGranList(String status) {
		return schemaGrantDao.getVersionGranList(status);
	}
}
