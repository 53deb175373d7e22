/*
 * Keeps catalog metadata, physical tables and per-department template files in step. Metadata goes
 * through SchemaDao, table DDL through DDLDao, and DP_TABLE_VERSION through jdbcTemplate directly.
 * Updates to a catalog, its columns, a version's name or a version catalog configuration finish by
 * calling asyncWork for each affected grant, which rewrites the .xls, .xlsx, .txt and .xml files
 * under template.file.path. Because those file names are built from version, department and
 * catalog names, renames first delete the files under the old name. Refusals raised here are
 * SchemaException, while template-writing errors are only logged.
 */
package com.telvorix.center.schema.service.impl;

import com.alibaba.fastjson.JSON;
import com.telvorix.center.rule.model.Rule;
import com.telvorix.center.schema.dao.DDLDao;
import com.telvorix.center.schema.dao.SchemaDao;
import com.telvorix.center.schema.exception.SchemaException;
import com.telvorix.center.schema.model.DpClassifyVersionConfig;
import com.telvorix.center.schema.model.DpColumnRule;
import com.telvorix.center.schema.model.DpColumnVersionConfig;
import com.telvorix.center.schema.model.DpLogicClassify;
import com.telvorix.center.schema.model.DpLogicColumn;
import com.telvorix.center.schema.model.DpLogicColumnTemplate;
import com.telvorix.center.schema.model.DpLogicCommonColumn;
import com.telvorix.center.schema.model.DpLogicTable;
import com.telvorix.center.schema.model.DpLogicTableDept;
import com.telvorix.center.schema.model.DpLogicTableTemplate;
import com.telvorix.center.schema.model.DpTableVersionConfig;
import com.telvorix.center.schema.model.SchemaSort;
import com.telvorix.center.schema.service.SchemaService;
import com.telvorix.common.constant.FileConstants;
import com.wa.framework.Page;
import com.wa.framework.Pageable;
import com.wa.framework.QueryCondition;
import com.wa.framework.common.PropertyConfigurer;
import com.wa.framework.log.ExpLog;
import com.wa.framework.user.model.SysDepartment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * @description 数据目录配置：分类、目录（JC_/YX_ 表）、字段、公共指标、行业模板、上报版本，以及部门的上报模板文件
 */
@Service
@ExpLog(type = "目录配置")
public class SchemaServiceImpl implements SchemaService {

	private Logger logger = Logger.getLogger(SchemaServiceImpl.class);

	/** 模板文件的扩展名，数据上报下载模板前检查四种都在 */
	private static final String[] TEMPLATE_TYPES = { ".xls", ".xlsx", ".txt", ".xml" };

	@Autowired
	private SchemaDao schemaDao;

	@Autowired
	private DDLDao ddlDao;

	/** 业务库：DP_TABLE_VERSION 没有实体，按SQL读写 */
	@Autowired
	private NamedParameterJdbcTemplate jdbcTemplate;

	public List<Map<String, Object>> getSchemaList() {
		return schemaDao.getSchemaList();
	}

	public List<Map<String, Object>> getClassifyList(String excludeId) {
		return schemaDao.getClassifyList(excludeId);
	}

	/**
	 * @description 保存分类，名称重复时抛出 SchemaException；修改时保留创建信息
	 */
	public String saveClassify(DpLogicClassify classify) {
		// Its result, if any, is not used, so a duplicate name is stopped only if the call throws.
		schemaDao.checkSameClassifyName(classify);
		// Blank id means insert; the id read back after save is the generated one.
		if (StringUtils.isBlank(classify.getId())) {
			schemaDao.save(classify);
			return classify.getId();
		}
		DpLogicClassify old = schemaDao.get(DpLogicClassify.class, classify.getId());
		if (old == null) {
			throw new SchemaException("数据分类不存在！");
		}
		// Fields go onto the loaded instance, not the posted one, so creation data survive; no
		// save call follows here. Name, remark and parent are copied even when null.
		old.setClassifyName(classify.getClassifyName());
		old.setClassifyRemark(classify.getClassifyRemark());
		old.setPid(classify.getPid());
		if (classify.getClassifySort() != null) {
			old.setClassifySort(classify.getClassifySort());
		}
		old.setUpdateUser(classify.getUpdateUser());
		old.setUpdateTime(classify.getUpdateTime());
		return old.getId();
	}

	/**
	 * @description 保存数据目录。新增时建原始库 JC_、有效库 YX_ 和疑问表 JC_..._E，并带入行业模板的字段和规则；
	 * 修改时改名/改编码同步到库表，并重新生成已授权部门的上报模板
	 */
	public String saveTable(DpLogicTable table, String realPath) {
		// The code is normalized before any check, so " ab " and "AB" are the same code; null
		// becomes blank and is refused.
		table.setCode(StringUtils.upperCase(StringUtils.trim(table.getCode())));
		if (StringUtils.isBlank(table.getCode())) {
			throw new SchemaException("目录编码不能为空！");
		}
		// checkSameTableName's result, if any, is ignored, whereas checkSameTableCode returns a
		// flag that is turned into the error here.
		schemaDao.checkSameTableName(table);
		if (schemaDao.checkSameTableCode(table)) {
			throw new SchemaException("目录编码重复，请重新输入！");
		}

		if (StringUtils.isBlank(table.getId())) {
			if (StringUtils.isBlank(table.getStatus())) {
				table.setStatus("1");
			}
			// Order matters: save assigns the id, the DDL calls follow with operationType set to
			// "0" before createErrorTable, and copyTemplateColumns runs last because it needs the
			// saved id.
			schemaDao.save(table);
			ddlDao.createTable(table);
			table.setOperationType("0");
			ddlDao.createErrorTable(table);
			ddlDao.alterTableComment(table);
			ddlDao.alterErrorTableComment(table);
			copyTemplateColumns(table);
			return table.getId();
		}

		DpLogicTable old = schemaDao.getTableInfoById(table.getId());
		if (old == null) {
			throw new SchemaException("数据目录不存在！");
		}
		String oldCode = old.getCode();
		String oldName = old.getName();
		// Grants are loaded before anything changes so files named after the old catalog name can
		// still be located.
		List<DpLogicTableDept> grants = schemaDao.find(DpLogicTableDept.class, QueryCondition.eq("logicTableId", old.getId()));
		// On a code change the error table is dropped under the old code, the table is renamed
		// from oldCode to code, and the error table is created again under the new code.
		if (!table.getCode().equals(oldCode)) {
			// 已有上报数据时不改编码：疑问表要随编码重建
			if (ddlDao.checkTableHasData(old)) {
				throw new SchemaException("数据目录已有上报数据，不能修改目录编码！");
			}
			DpLogicTable oldTable = new DpLogicTable();
			oldTable.setCode(oldCode);
			ddlDao.dropErrorTable(oldTable);
			old.setOldCode(oldCode);
			old.setCode(table.getCode());
			ddlDao.alterTableName(old);
			old.setOperationType("0");
			ddlDao.createErrorTable(old);
		}
		// A renamed catalog only loses its old files here; new ones are written by the loop at the
		// end. Example: version V1, department Finance, old name Tax removes V1-Finance-Tax.xls,
		// .xlsx, .txt and .xml under template.file.path.
		if (!StringUtils.equals(oldName, table.getName())) {
			for (DpLogicTableDept grant : grants) {
				deleteTemplateFiles(templateName(grant.getVersionId(), grant.getDeptId(), oldName));
			}
		}
		old.setName(table.getName());
		old.setClassifyId(table.getClassifyId());
		old.setDays(table.getDays());
		old.setTaskPeriod(table.getTaskPeriod());
		old.setTableDesc(table.getTableDesc());
		old.setDataCategory(table.getDataCategory());
		old.setPersonType(table.getPersonType());
		// A null sort or blank status keeps the stored value; every other field is overwritten,
		// null included.
		if (table.getTableSort() != null) {
			old.setTableSort(table.getTableSort());
		}
		if (StringUtils.isNotBlank(table.getStatus())) {
			old.setStatus(table.getStatus());
		}
		old.setUpdateId(table.getUpdateId());
		old.setUpdateTime(table.getUpdateTime());
		// Comments are reapplied on every update, whether or not the name changed.
		ddlDao.alterTableComment(old);
		ddlDao.alterErrorTableComment(old);

		// Columns are read once and shared by every grant's template.
		List<DpLogicColumn> columns = schemaDao.getFieldList(old, false);
		for (DpLogicTableDept grant : grants) {
			asyncWork(old, grant.getDeptId(), realPath, columns, grant.getVersionId());
		}
		return old.getId();
	}

	/**
	 * 行业模板的字段写入目录字段（库表已按模板建好），并复制字段规则
	 */
	private void copyTemplateColumns(DpLogicTable table) {
		// No template means no columns to copy.
		if (StringUtils.isBlank(table.getTemplateId())) {
			return;
		}
		List<DpLogicColumnTemplate> templates = schemaDao.find(DpLogicColumnTemplate.class,
				QueryCondition.eq("logicTableId", table.getTemplateId()));
		for (DpLogicColumnTemplate t : templates) {
			DpLogicColumn column = new DpLogicColumn();
			column.setLogicTableId(table.getId());
			column.setCode(t.getCode());
			column.setName(t.getName());
			column.setType(t.getType());
			// A null length is stored as 0, as len() does for posted columns.
			column.setLen(t.getLen() == null ? 0 : t.getLen());
			column.setStatus(1);
			column.setMappedCode(t.getMappedCode());
			column.setIsCore(t.getIsCore());
			column.setIsNullable(t.getIsNullable());
			column.setIsRepeat(t.getIsRepeat());
			column.setIsUpdate(t.getIsUpdate());
			column.setIsSearch(t.getIsSearch());
			column.setRequiredGroup(t.getRequiredGroup());
			column.setPostil(t.getPostil());
			column.setFieldSort(t.getFieldSort());
			schemaDao.save(column);
			// Rules are copied after save because the new column id exists only then.
			schemaDao.copyRuleFromTemplate(t.getId(), column.getId());
		}
	}

	/**
	 * @description 删除：type 为 2 时删除数据目录（已授权给部门或版本时 SchemaException），
	 * 其他值删除数据分类及其下级分类（其下有数据目录时 SchemaException）
	 */
	public void deleteSchema(String id, int type) {
		// Only 2 selects a catalog; any other value deletes classifications.
		if (type == 2) {
			schemaDao.checkTableHasDept(id);
			DpLogicTable table = schemaDao.getTableInfoById(id);
			// An unknown id returns quietly after the grant check.
			if (table == null) {
				return;
			}
			// Column rules go before the catalog row, and dropTable and dropErrorTable run last.
			for (DpLogicColumn column : schemaDao.getFieldList(table, false)) {
				schemaDao.deleteColumnRule(column.getId());
			}
			schemaDao.deleteTable(id);
			ddlDao.dropTable(table);
			ddlDao.dropErrorTable(table);
		} else {
			// The same id list goes to the check and the delete, so the catalog check covers every
			// classification the delete will remove.
			List<String> ids = schemaDao.getChildren(id);
			schemaDao.checkHasTable(ids);
			schemaDao.deleteClassify(ids);
		}
	}

	public List<SysDepartment> getSchemaDeptList(String tableId, String versionId) {
		return schemaDao.getSchemaDeptList(tableId, versionId);
	}

	public DpLogicTable getTableInfo(String tableId) {
		return schemaDao.getTableInfoById(tableId);
	}

	public boolean checkTableInfoExist(DpLogicTable table) {
		return schemaDao.checkTableInfoExist(table);
	}

	public void changeStatus(DpLogicTable table) {
		schemaDao.changeStatus(table);
	}

	public DpLogicTable getTableInfoById(String tableId) {
		return schemaDao.getTableInfoById(tableId);
	}

	public SysDepartment getDeptById(String departmentId) {
		return schemaDao.get(SysDepartment.class, departmentId);
	}

	public List<DpLogicCommonColumn> getCommonFieldList() {
		return schemaDao.getCommonFieldList();
	}

	/**
	 * @description 保存公共指标；编码改了的，原先引用它的目录字段不再关联
	 */
	public String saveCommonField(DpLogicCommonColumn column) {
		column.setCode(StringUtils.upperCase(StringUtils.trim(column.getCode())));
		if (StringUtils.isBlank(column.getId())) {
			if (column.getFieldSort() == null) {
				// A new indicator without sort goes after the current ones: with 4 existing it
				// gets 5.
				column.setFieldSort(schemaDao.getCommonFieldList().size() + 1);
			}
			schemaDao.save(column);
			return column.getId();
		}
		DpLogicCommonColumn old = schemaDao.get(DpLogicCommonColumn.class, column.getId());
		if (old == null) {
			throw new SchemaException("公共指标不存在！");
		}
		// The posted code is normalized before comparing, so a change of case or surrounding
		// spaces alone is not a code change.
		if (!StringUtils.equals(old.getCode(), column.getCode())) {
			schemaDao.deleteCommonFieldId(old.getId());
		}
		old.setCode(column.getCode());
		old.setName(column.getName());
		old.setType(column.getType());
		old.setLen(column.getLen());
		if (column.getFieldSort() != null) {
			old.setFieldSort(column.getFieldSort());
		}
		return old.getId();
	}

	public List<DpLogicColumn> getFieldList(DpLogicTable logicTable) {
		return schemaDao.getFieldList(logicTable, true);
	}

	/**
	 * @description 保存字段的增、改、删、改名、改编码，库表 JC_/YX_ 随之加列、删列、重命名列、改注释，
	 * 再重新生成已授权部门的上报模板。realPath 为 web 根目录
	 */
	public void saveFieldList(DpLogicTable ptable, String realPath, List<DpLogicColumn> addList, List<DpLogicColumn> modList,
			List<DpLogicColumn> delList, List<DpLogicColumn> nameList, List<DpLogicColumn> codeList) {
		// Only ptable's id is used; the catalog is reloaded.
		DpLogicTable table = schemaDao.getTableInfoById(ptable.getId());
		if (table == null) {
			throw new SchemaException("数据目录不存在！");
		}
		// codes starts as the stored codes and follows deletes, renames and adds, so checkCode
		// tests each code against the final set. Example: with A and B, deleting B and renaming A
		// to B succeeds, since B leaves the set on delete and A on rename before B is added.
		List<DpLogicColumn> existing = schemaDao.getFieldList(table, false);
		Set<String> codes = new HashSet<String>();
		for (DpLogicColumn column : existing) {
			codes.add(column.getCode());
		}

		// 先改字段记录（出错时整体回滚），最后执行DDL
		List<DpLogicColumn> dropped = new LinkedList<DpLogicColumn>();
		// Each deleted column loses its rules, its version column configurations and their rules
		// before the column row; a posted id with no stored column is skipped.
		for (DpLogicColumn c : nonNull(delList)) {
			DpLogicColumn old = schemaDao.get(DpLogicColumn.class, c.getId());
			if (old != null) {
				schemaDao.deleteColumnRule(old.getId());
				for (DpColumnVersionConfig cvc : schemaDao.find(DpColumnVersionConfig.class, QueryCondition.eq("logicColumnId", old.getId()))) {
					schemaDao.delectExistRules(cvc.getId());
					schemaDao.delete(cvc);
				}
				schemaDao.delete(old);
				codes.remove(old.getCode());
				dropped.add(old);
			}
		}

		List<DpLogicColumn> renamed = new LinkedList<DpLogicColumn>();
		// An unknown id throws; a code equal to the stored one after normalizing is skipped, so it
		// gets no rename.
		for (DpLogicColumn c : nonNull(codeList)) {
			DpLogicColumn old = column(c);
			String code = StringUtils.upperCase(StringUtils.trim(c.getCode()));
			if (!StringUtils.equals(code, old.getCode())) {
				codes.remove(old.getCode());
				checkCode(codes, code);
				// oldCode keeps the name alterColumns renames from.
				old.setOldCode(old.getCode());
				old.setCode(code);
				renamed.add(old);
			}
		}

		// commented starts with the renamed columns so their comments are written again after the
		// rename.
		List<DpLogicColumn> commented = new LinkedList<DpLogicColumn>(renamed);
		for (DpLogicColumn c : nonNull(nameList)) {
			DpLogicColumn old = column(c);
			old.setName(c.getName());
			commented.add(old);
		}
		// 类型或长度改了的列要重建，已有数据时不允许
		List<DpLogicColumn> retyped = new LinkedList<DpLogicColumn>();
		for (DpLogicColumn c : nonNull(modList)) {
			DpLogicColumn old = column(c);
			// Length is compared through len(), so a posted null equals a stored 0 and does not
			// count as a type change.
			if (!StringUtils.equals(old.getType(), c.getType()) || !Objects.equals(old.getLen(), len(c))) {
				retyped.add(old);
			}
			old.setName(c.getName());
			old.setType(c.getType());
			old.setLen(len(c));
			old.setMappedCode(c.getMappedCode());
			old.setIsCore(c.getIsCore());
			old.setIsNullable(c.getIsNullable());
			old.setIsRepeat(c.getIsRepeat());
			old.setIsUpdate(c.getIsUpdate());
			old.setIsSearch(c.getIsSearch());
			old.setRequiredGroup(c.getRequiredGroup());
			old.setPostil(c.getPostil());
			old.setCommonFieldId(c.getCommonFieldId());
			if (c.getFieldSort() != null) {
				old.setFieldSort(c.getFieldSort());
			}
			// updateColumnRule gets the posted column, not the stored one.
			schemaDao.updateColumnRule(c);
			commented.add(old);
		}
		// The data check runs only if a type or length changed; name and flag edits never reach
		// it.
		if (!retyped.isEmpty() && ddlDao.checkTableHasData(table)) {
			throw new SchemaException("数据目录已有上报数据，不能修改字段类型或长度！");
		}

		List<DpLogicColumn> added = new LinkedList<DpLogicColumn>();
		// New columns without sort are numbered after the count read before deletions: with 5
		// columns, two new unsorted ones get 6 and 7 even if one was deleted in this call.
		int sort = existing.size();
		for (DpLogicColumn c : nonNull(addList)) {
			c.setCode(StringUtils.upperCase(StringUtils.trim(c.getCode())));
			// Added codes are normalized and checked against the updated set; a blank code throws.
			checkCode(codes, c.getCode());
			c.setLogicTableId(table.getId());
			c.setLen(len(c));
			c.setStatus(1);
			if (c.getFieldSort() == null) {
				c.setFieldSort(++sort);
			}
			schemaDao.save(c);
			schemaDao.updateColumnRule(c);
			added.add(c);
		}
		commented.addAll(added);

		// logicColumns is refilled for each DDL call, in the order drop, rename, add, comment.
		table.setLogicColumns(dropped);
		ddlDao.dropColumns(table);
		table.setLogicColumns(renamed);
		ddlDao.alterColumns(table);
		// Retyped columns are passed to addColumns along with the new ones.
		retyped.addAll(added);
		table.setLogicColumns(retyped);
		ddlDao.addColumns(table);
		table.setLogicColumns(commented);
		ddlDao.alterColumnsComment(table);

		// Columns are re-read after the changes so regenerated templates show the final list.
		List<DpLogicColumn> columns = schemaDao.getFieldList(table, false);
		for (DpLogicTableDept grant : schemaDao.find(DpLogicTableDept.class, QueryCondition.eq("logicTableId", table.getId()))) {
			asyncWork(table, grant.getDeptId(), realPath, columns, grant.getVersionId());
		}
	}

	private DpLogicColumn column(DpLogicColumn posted) {
		// A blank id and an unknown id both give the same error.
		DpLogicColumn old = StringUtils.isBlank(posted.getId()) ? null : schemaDao.get(DpLogicColumn.class, posted.getId());
		if (old == null) {
			throw new SchemaException("字段不存在！");
		}
		return old;
	}

	private void checkCode(Set<String> codes, String code) {
		if (StringUtils.isBlank(code)) {
			throw new SchemaException("字段编码不能为空！");
		}
		// Set.add returns false on a duplicate and records the code otherwise, so later codes in
		// the same call are checked against it.
		if (!codes.add(code)) {
			throw new SchemaException("字段编码重复：" + code);
		}
	}

	/** 没有长度的（日期、数字等）记为0：读取版本字段时 LENGTH 不能为空 */
	private static Integer len(DpLogicColumn column) {
		return column.getLen() == null ? 0 : column.getLen();
	}

	private static <T> List<T> nonNull(List<T> list) {
		// Null lists become an immutable empty list, which callers here only iterate.
		return list == null ? Collections.<T> emptyList() : list;
	}

	public SysDepartment getDeptByCode(String deptCode) {
		return schemaDao.getDeptByCode(deptCode);
	}

	public List<Rule> getAllRuleList() {
		return schemaDao.getAllRuleList();
	}

	/**
	 * @description 原始库与有效库中的数据条数；deptCode、versionId 都有时只数该部门该版本的
	 */
	public int getDataCount(String tableCode, String deptCode, String versionId) {
		return ddlDao.getDataCount(tableCode, deptCode, versionId);
	}

	/**
	 * @description 拖拽后的分类（type 1）和数据目录（type 2）的上级和顺序号
	 */
	public void schemaSort(List<SchemaSort> schemaSorts) {
		// Unknown types and ids are skipped; a blank pid keeps the current parent, while a null
		// sort is written as is.
		for (SchemaSort sort : nonNull(schemaSorts)) {
			if ("1".equals(sort.getType())) {
				DpLogicClassify classify = schemaDao.get(DpLogicClassify.class, sort.getId());
				if (classify != null) {
					classify.setClassifySort(sort.getSort());
					if (StringUtils.isNotBlank(sort.getPid())) {
						classify.setPid(sort.getPid());
					}
				}
			} else if ("2".equals(sort.getType())) {
				DpLogicTable table = schemaDao.get(DpLogicTable.class, sort.getId());
				if (table != null) {
					table.setTableSort(sort.getSort());
					if (StringUtils.isNotBlank(sort.getPid())) {
						table.setClassifyId(sort.getPid());
					}
				}
			}
		}
	}

	/**
	 * @description 公共指标的顺序号
	 */
	public void fieldSort(List<SchemaSort> schemaSorts) {
		for (SchemaSort sort : nonNull(schemaSorts)) {
			// A missing indicator is skipped; sort is written even when null.
			DpLogicCommonColumn column = schemaDao.get(DpLogicCommonColumn.class, sort.getId());
			if (column != null) {
				column.setFieldSort(sort.getSort());
			}
		}
	}

	public boolean checkSameTableCode(DpLogicTable table) {
		return schemaDao.checkSameTableCode(table);
	}

	public Pageable<DpLogicTableTemplate> findWithValue(String name, String code, Page page) {
		return schemaDao.findWithValue(name, code, page);
	}

	/** 公共指标编码是否已被其他指标使用 */
	public boolean checkSameCode(String code, String id) {
		// The code is normalized as saveCommonField does so the check and the save agree.
		return schemaDao.checkSameCode(StringUtils.upperCase(StringUtils.trim(code)), id);
	}

	/** 公共指标名称是否已被其他指标使用 */
	public boolean checkSameName(String name, String id) {
		return schemaDao.checkSameName(name, id);
	}

	/**
	 * @description 上报版本列表（status 为 1 时只列启用的），每个版本的 CHILDREN 是其分类和数据目录树
	 */
	public List<Map<String, Object>> getAllocationList(String status) {
		List<Map<String, Object>> versions = schemaDao.getVersionList(status);
		// Each version row becomes a root node with TYPE 0 and PID "0", and its CHILDREN tree is
		// built from that version's rows only.
		for (Map<String, Object> version : versions) {
			String versionId = (String) version.get("ID");
			version.put("TYPE", 0);
			version.put("PID", "0");
			version.put("CHILDREN", tree(schemaDao.getVersionSchemaList(status, versionId)));
		}
		return versions;
	}

	/**
	 * 按 ID、PID 把平铺的行挂成树，找不到上级的行为根
	 */
	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> tree(List<Map<String, Object>> rows) {
		// The first pass indexes rows by ID, so a later row with the same ID replaces an earlier
		// one; the second pass attaches each row to its parent in input order. Example: A with PID
		// 0 and B with PID A give roots [A] and A's CHILDREN [B].
		Map<String, Map<String, Object>> all = new HashMap<String, Map<String, Object>>();
		for (Map<String, Object> row : rows) {
			all.put((String) row.get("ID"), row);
		}
		List<Map<String, Object>> roots = new LinkedList<Map<String, Object>>();
		for (Map<String, Object> row : rows) {
			Map<String, Object> parent = all.get((String) row.get("PID"));
			// A row whose PID is its own ID is treated as a root rather than its own child.
			if (parent == null || parent == row) {
				roots.add(row);
				continue;
			}
			List<Map<String, Object>> children = (List<Map<String, Object>>) parent.get("CHILDREN");
			if (children == null) {
				children = new LinkedList<Map<String, Object>>();
				parent.put("CHILDREN", children);
			}
			children.add(row);
		}
		return roots;
	}

	public List<Map<String, Object>> getAlClassifyList(String excludeId) {
		return schemaDao.getAlClassifyList(excludeId);
	}

	public List<DpLogicColumn> getSchemaColumnList(String tableId, String tableVersionConfigId, String date) {
		return schemaDao.getSchemaColumnList(tableId, tableVersionConfigId, date);
	}

	/** true 为版本名称未被使用 */
	public Boolean checkBbmc(String bbmc) {
		return schemaDao.checkBbmc(bbmc);
	}

	/**
	 * @description 新增版本（DP_TABLE_VERSION），带上所选分类和数据目录；名称已存在时 SchemaException
	 */
	public void allocationAdd(List<DpClassifyVersionConfig> classifyList, List<DpTableVersionConfig> tableList, String bbmc,
			String bbms, String isqy, String versionId) {
		// checkBbmc returns true for an unused name; a blank name gets the same error as a used
		// one.
		if (StringUtils.isBlank(bbmc) || !schemaDao.checkBbmc(bbmc)) {
			throw new SchemaException("版本名称已存在！");
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", versionId);
		params.put("version", bbmc);
		params.put("description", bbms);
		params.put("status", isqy);
		params.put("createTime", new Date());
		// The version row is written directly with the caller's versionId; the configurations then
		// reference it.
		jdbcTemplate.update("INSERT INTO DP_TABLE_VERSION (ID, VERSION, DESCRIPTION, STATUS, CREATE_TIME)"
				+ " VALUES (:id, :version, :description, :status, :createTime)", params);
		addClassifyConfigs(classifyList, versionId);
		// With no existing configurations, tableConfigs only drops blank and repeated catalog ids,
		// keeping first occurrences.
		for (DpTableVersionConfig config : tableConfigs(tableList, Collections.<DpTableVersionConfig> emptyList())) {
			addTableConfig(config, versionId);
		}
	}

	private void addClassifyConfigs(List<DpClassifyVersionConfig> classifyList, String versionId) {
		Set<String> seen = new HashSet<String>();
		for (DpClassifyVersionConfig c : nonNull(classifyList)) {
			// Only the first occurrence of each non-blank classification id is saved.
			if (StringUtils.isNotBlank(c.getLogicClassifyId()) && seen.add(c.getLogicClassifyId())) {
				DpClassifyVersionConfig config = new DpClassifyVersionConfig();
				config.setLogicClassifyId(c.getLogicClassifyId());
				config.setTableVersionId(versionId);
				schemaDao.save(config);
			}
		}
	}

	/**
	 * 提交的目录配置中尚未配置的（同一目录只取一次）
	 */
	private List<DpTableVersionConfig> tableConfigs(List<DpTableVersionConfig> posted, List<DpTableVersionConfig> existing) {
		Set<String> seen = new HashSet<String>();
		for (DpTableVersionConfig e : existing) {
			seen.add(e.getLogicTableId());
		}
		List<DpTableVersionConfig> list = new ArrayList<DpTableVersionConfig>();
		for (DpTableVersionConfig c : nonNull(posted)) {
			// Catalog ids already configured are pre-seeded, so they are skipped along with blanks
			// and repeats. Example: existing T1, posted T1, T2, T2 and a blank give [T2].
			if (StringUtils.isNotBlank(c.getLogicTableId()) && seen.add(c.getLogicTableId())) {
				list.add(c);
			}
		}
		return list;
	}

	private DpTableVersionConfig addTableConfig(DpTableVersionConfig c, String versionId) {
		// A fresh instance keeps any posted id from being reused; it is returned so copyBb can
		// attach column configurations to it.
		DpTableVersionConfig config = new DpTableVersionConfig();
		config.setLogicTableId(c.getLogicTableId());
		config.setTableVersionId(versionId);
		config.setIsCheckDate(c.getIsCheckDate());
		config.setBeginDateCode(c.getBeginDateCode());
		config.setEndDateCode(c.getEndDateCode());
		schemaDao.save(config);
		return config;
	}

	public void changeBbqy(String versionId, String status) {
		schemaDao.changeBbqy(versionId, status);
	}

	public void deleteBb(String versionId) {
		schemaDao.deleteBb(versionId);
	}

	/**
	 * @description 修改版本：名称、描述、启用状态，分类重配；还在的数据目录保留其字段配置和部门授权，
	 * 去掉的连同字段配置、规则和授权一起删除，新加的补上
	 */
	public void allocationUpdate(List<DpClassifyVersionConfig> classifyList, List<DpTableVersionConfig> tableList, String bbid,
			String bbmc, String bbms, String isqy) {
		// A null name means no version row with that id.
		String oldName = versionName(bbid);
		if (oldName == null) {
			throw new SchemaException("版本不存在！");
		}
		// Keeping the current name skips the uniqueness check; a new name must be unused.
		if (StringUtils.isBlank(bbmc) || (!bbmc.equals(oldName) && !schemaDao.checkBbmc(bbmc))) {
			throw new SchemaException("版本名称已存在！");
		}
		if (!bbmc.equals(oldName)) {
			// templateName reads the version name from DP_TABLE_VERSION, so old-name files are
			// deleted here while it still holds the old name, before updateExistVersion.
			for (DpLogicTableDept grant : schemaDao.find(DpLogicTableDept.class, QueryCondition.eq("versionId", bbid))) {
				deleteTemplateFiles(templateName(bbid, grant.getDeptId(), schemaDao.getTableInfoById(grant.getLogicTableId()).getName()));
			}
		}
		schemaDao.updateExistVersion(bbid, bbmc, bbms, isqy);
		// Classification configurations are replaced wholesale.
		schemaDao.deleteExistDpClassify(bbid);
		addClassifyConfigs(classifyList, bbid);

		Set<String> kept = new HashSet<String>();
		for (DpTableVersionConfig c : nonNull(tableList)) {
			kept.add(c.getLogicTableId());
		}
		List<DpTableVersionConfig> existing = schemaDao.find(DpTableVersionConfig.class, QueryCondition.eq("tableVersionId", bbid));
		List<DpTableVersionConfig> remaining = new ArrayList<DpTableVersionConfig>();
		List<String> removed = new ArrayList<String>();
		// A stored configuration whose catalog is not posted loses its column configurations,
		// rules and grants; the configurations themselves are deleted together afterward.
		for (DpTableVersionConfig config : existing) {
			if (kept.contains(config.getLogicTableId())) {
				remaining.add(config);
			} else {
				deleteColumnConfigs(config.getId());
				schemaDao.delectExistDepts(config.getId());
				removed.add(config.getId());
			}
		}
		if (!removed.isEmpty()) {
			schemaDao.deleteExistDpTable(removed);
		}
		// remaining pre-seeds tableConfigs so only catalogs new to the version are added.
		for (DpTableVersionConfig config : tableConfigs(tableList, remaining)) {
			addTableConfig(config, bbid);
		}
		// 改名后按新名称重新生成各授权部门的上报模板
		if (!bbmc.equals(oldName)) {
			// This runs after removed configurations lost their grants, so only catalogs still in
			// the version get files, under the new name.
			for (DpLogicTableDept grant : schemaDao.find(DpLogicTableDept.class, QueryCondition.eq("versionId", bbid))) {
				DpLogicTable table = schemaDao.getTableInfoById(grant.getLogicTableId());
				asyncWork(table, grant.getDeptId(), null, schemaDao.getFieldList(table, false), bbid);
			}
		}
	}

	/**
	 * 删除一个版本目录配置下的字段配置及其规则
	 */
	private void deleteColumnConfigs(String tableVersionConfigId) {
		// Rules of each column configuration go before the column configurations themselves.
		for (DpColumnVersionConfig cvc : schemaDao.find(DpColumnVersionConfig.class,
				QueryCondition.eq("tableVersionConfigId", tableVersionConfigId))) {
			schemaDao.delectExistRules(cvc.getId());
		}
		schemaDao.delectExistColumns(tableVersionConfigId);
	}

	/**
	 * @description 复制版本：新版本（名称 newName）带原版本的描述、状态、分类、数据目录、字段配置和规则，不带部门授权
	 */
	public void copyBb(String versionId, List<DpClassifyVersionConfig> classifyList, List<DpTableVersionConfig> tableList,
			String newVersionId, String newName) {
		if (StringUtils.isBlank(newName) || !schemaDao.checkBbmc(newName)) {
			throw new SchemaException("版本名称已存在！");
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", newVersionId);
		params.put("oldId", versionId);
		params.put("version", newName);
		params.put("createTime", new Date());
		// INSERT ... SELECT copies description and status from the source row; 0 rows inserted
		// means no source version with that id.
		int n = jdbcTemplate.update("INSERT INTO DP_TABLE_VERSION (ID, VERSION, DESCRIPTION, STATUS, CREATE_TIME)"
				+ " SELECT :id, :version, DESCRIPTION, STATUS, :createTime FROM DP_TABLE_VERSION WHERE ID = :oldId", params);
		if (n == 0) {
			throw new SchemaException("版本不存在！");
		}
		addClassifyConfigs(classifyList, newVersionId);
		// Each posted entry's own id finds the source column configurations, so entries must carry
		// the source configuration ids; unlike allocationAdd, these entries are not deduplicated.
		for (DpTableVersionConfig old : nonNull(tableList)) {
			DpTableVersionConfig config = addTableConfig(old, newVersionId);
			for (DpColumnVersionConfig oldColumn : schemaDao.find(DpColumnVersionConfig.class,
					QueryCondition.eq("tableVersionConfigId", old.getId()))) {
				DpColumnVersionConfig column = new DpColumnVersionConfig();
				column.setTableVersionConfigId(config.getId());
				column.setLogicColumnId(oldColumn.getLogicColumnId());
				column.setIsNullable(oldColumn.getIsNullable());
				column.setRequiredGroup(oldColumn.getRequiredGroup());
				column.setPostil(oldColumn.getPostil());
				column.setFieldSort(oldColumn.getFieldSort());
				schemaDao.save(column);
				for (DpColumnRule oldRule : schemaDao.find(DpColumnRule.class, QueryCondition.eq("columnVersionConfigId", oldColumn.getId()))) {
					// Rules keep their column and rule ids and point to the new column
					// configuration.
					addColumnRule(oldRule.getColumnId(), oldRule.getRuleId(), column.getId());
				}
			}
		}
	}

	private void addColumnRule(String columnId, String ruleId, String columnVersionConfigId) {
		DpColumnRule rule = new DpColumnRule();
		rule.setColumnId(columnId);
		rule.setRuleId(ruleId);
		rule.setColumnVersionConfigId(columnVersionConfigId);
		schemaDao.save(rule);
	}

	public List<DpLogicColumn> getBbFieldList(DpLogicTable table, String tableVersionConfigId) {
		return schemaDao.getBbFieldList(table, tableVersionConfigId);
	}

	/**
	 * @description 保存版本中一个数据目录的配置：起止日期校验、所选字段（是否可空、必填组、批注、顺序、规则）；
	 * deptId（逗号分隔）不为 null 时替换该配置的部门授权。之后重新生成各授权部门的上报模板
	 */
	public void saveBbFieldList(DpTableVersionConfig posted, List<DpLogicColumn> fieldList, String tableVersionConfigId,
			String deptId, String realPath) {
		DpTableVersionConfig config = schemaDao.get(DpTableVersionConfig.class, tableVersionConfigId);
		if (config == null) {
			throw new SchemaException("版本目录配置不存在！");
		}
		// Posted date settings overwrite the stored ones, null included.
		config.setIsCheckDate(posted.getIsCheckDate());
		config.setBeginDateCode(posted.getBeginDateCode());
		config.setEndDateCode(posted.getEndDateCode());

		// Column configurations and their rules are rebuilt from fieldList, so fields not posted
		// drop out of the version.
		deleteColumnConfigs(config.getId());
		int sort = 0;
		for (DpLogicColumn c : nonNull(fieldList)) {
			sort++;
			DpColumnVersionConfig cvc = new DpColumnVersionConfig();
			cvc.setTableVersionConfigId(config.getId());
			cvc.setLogicColumnId(c.getId());
			cvc.setIsNullable(String.valueOf(c.getIsNullable()));
			cvc.setRequiredGroup(c.getRequiredGroup());
			cvc.setPostil(c.getPostil());
			// A posted sort wins; otherwise the 1-based list position is used, so the third field
			// without sort gets 3.
			cvc.setFieldSort(c.getFieldSort() == null ? sort : c.getFieldSort());
			schemaDao.save(cvc);
			for (String ruleId : nonNull(c.getRuleIdList())) {
				addColumnRule(c.getId(), ruleId, cvc.getId());
			}
		}

		// A null deptId keeps the grants; an empty string clears them, since StringUtils.split
		// returns no tokens for it.
		if (deptId != null) {
			schemaDao.delectExistDepts(config.getId());
			// StringUtils.split skips empty tokens and LinkedHashSet drops repeated ids while
			// keeping their order.
			for (String id : new LinkedHashSet<String>(Arrays.asList(StringUtils.split(deptId, ",")))) {
				DpLogicTableDept grant = new DpLogicTableDept();
				grant.setDeptId(id.trim());
				grant.setDeptCode(schemaDao.get(SysDepartment.class, id.trim()).getCode());
				grant.setLogicTableId(config.getLogicTableId());
				grant.setVersionId(config.getTableVersionId());
				grant.setVersionConfigId(config.getId());
				grant.setCreateTime(new Date());
				schemaDao.save(grant);
			}
		}

		DpLogicTable table = schemaDao.getTableInfoById(config.getLogicTableId());
		if (table != null) {
			List<DpLogicColumn> columns = schemaDao.getFieldList(table, false);
			// Only grants of this configuration are regenerated.
			for (DpLogicTableDept grant : schemaDao.find(DpLogicTableDept.class, QueryCondition.eq("versionConfigId", config.getId()))) {
				asyncWork(table, grant.getDeptId(), realPath, columns, config.getTableVersionId());
			}
		}
	}

	/** 版本中一个数据目录的配置（起止日期字段等），参数为版本目录配置的id */
	public DpTableVersionConfig getBbMlBdSj(String tableVersionConfigId) {
		return schemaDao.get(DpTableVersionConfig.class, tableVersionConfigId);
	}

	/**
	 * @description 版本下各数据目录在原始库中已报送的数据条数之和，大于0即已报送
	 */
	public int checkIsBssj(String versionId) {
		int count = 0;
		// Only tables named PREFIX_JC plus the code that exist are counted, so a catalog without
		// its table adds 0.
		for (String code : schemaDao.checkIsBssj(versionId)) {
			String tableName = DDLDao.PREFIX_JC + code;
			if (ddlDao.checkTableExist(DDLDao.DB_TYPE_0, tableName)) {
				count += schemaDao.countBssj(tableName, versionId).intValue();
			}
		}
		return count;
	}

	public List<SysDepartment> getBbDeptList(String tableVersionConfigId) {
		return schemaDao.getBbDeptList(tableVersionConfigId);
	}

	/**
	 * 去掉 ids 中的字段；ids 为空时即全部字段
	 */
	public List<DpLogicColumn> getBbFieldYdList(DpLogicTable table, String tableVersionConfigId, List<String> ids) {
		if (ids == null || ids.isEmpty()) {
			return schemaDao.getBbFieldList(table, tableVersionConfigId);
		}
		return schemaDao.getBbFieldYdList(table, tableVersionConfigId, ids);
	}

	/**
	 * @description 已生成的上报模板文件名（template.file.path 下），JSON 数组
	 */
	public String getAllTemplateFileSer(String realPath) {
		List<String> names = new ArrayList<String>();
		// File.list returns null when the path is not a readable directory, giving "[]"; names are
		// sorted.
		String[] files = new File(PropertyConfigurer.getValue("template.file.path")).list();
		if (files != null) {
			names.addAll(Arrays.asList(files));
			Collections.sort(names);
		}
		return JSON.toJSONString(names);
	}

	/**
	 * @description 生成一个部门一个数据目录在一个版本下的上报模板：template.file.path 下的
	 * “版本名称-部门名称-目录名称”.xls/.xlsx/.txt/.xml（数据上报页面下载的文件）。前四行：标题行 FileConstants.firstLineTmp；
	 * 目录编码（不带JC_）、目录名称、部门编码、部门名称；字段编码；字段名称。字段为 columns 中该版本配置了的，按版本中的顺序。
	 * 写文件出错只记日志，不影响调用方
	 */
	public void asyncWork(DpLogicTable table, String deptId, String realPath, List<DpLogicColumn> columns, String versionId) {
		try {
			// templateName repeats the department lookup and adds the version-name lookup; if
			// either is absent the call stops with a warning.
			SysDepartment dept = schemaDao.get(SysDepartment.class, deptId);
			String name = templateName(versionId, deptId, table.getName());
			if (dept == null || name == null) {
				logger.warn("部门或版本不存在，不生成模板：" + deptId + "，" + versionId);
				return;
			}
			final Map<String, DpColumnVersionConfig> configs = new HashMap<String, DpColumnVersionConfig>();
			List<DpLogicColumn> list = new ArrayList<DpLogicColumn>();
			// Only columns configured in this version enter the template; when several
			// configurations come back the first is used.
			for (DpLogicColumn column : nonNull(columns)) {
				List<DpColumnVersionConfig> found = schemaDao.getColumnVersionConfig(column.getId(), table.getId(), versionId);
				if (found != null && !found.isEmpty()) {
					configs.put(column.getId(), found.get(0));
					list.add(column);
				}
			}
			// Sorted by the version's field sort, nulls last; Collections.sort is stable, so ties
			// keep column order. Example: sorts 2, null, 1 give 1, 2, null.
			Collections.sort(list, new Comparator<DpLogicColumn>() {
				public int compare(DpLogicColumn a, DpLogicColumn b) {
					Integer x = configs.get(a.getId()).getFieldSort(), y = configs.get(b.getId()).getFieldSort();
					return Integer.compare(x == null ? Integer.MAX_VALUE : x, y == null ? Integer.MAX_VALUE : y);
				}
			});

			String[] second = { table.getCode(), table.getName(), dept.getCode(), dept.getDepartmentName() };
			String[] codes = new String[list.size()];
			String[] names = new String[list.size()];
			for (int i = 0; i < list.size(); i++) {
				codes[i] = list.get(i).getCode();
				names[i] = list.get(i).getName();
			}
			// Row order is fixed: header, catalog and department row, codes, names; the codes and
			// names rows have one cell per column.
			String[][] rows = { FileConstants.firstLineTmp, second, codes, names };

			// Parent directories of the template path are created before any file is written.
			new File(name).getAbsoluteFile().getParentFile().mkdirs();
			// Each writer closes its workbook; the .xml file lists the same columns with their
			// type, length and nullability.
			writeExcel(new HSSFWorkbook(), rows, table.getName(), name + ".xls");
			writeExcel(new XSSFWorkbook(), rows, table.getName(), name + ".xlsx");
			writeText(rows, name + ".txt");
			writeXml(table, dept, list, configs, name + ".xml");
			logger.info("生成上报模板：" + name);
		} catch (Exception e) {
			logger.error("生成上报模板失败：" + table.getCode() + "，" + deptId, e);
		}
	}

	/**
	 * 模板文件的路径（不含扩展名），部门或版本不存在时为 null
	 */
	private String templateName(String versionId, String deptId, String tableName) {
		SysDepartment dept = schemaDao.get(SysDepartment.class, deptId);
		String version = versionName(versionId);
		if (dept == null || version == null) {
			return null;
		}
		// Names are joined by plain concatenation, so template.file.path must end with a
		// separator: path /t/, version V1, department Finance and catalog Tax give
		// /t/V1-Finance-Tax.
		return PropertyConfigurer.getValue("template.file.path") + version + "-" + dept.getDepartmentName() + "-" + tableName;
	}

	private String versionName(String versionId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", versionId);
		// queryForList gives an empty list when no row matches, hence null.
		List<String> names = jdbcTemplate.queryForList("SELECT VERSION FROM DP_TABLE_VERSION WHERE ID = :id", params, String.class);
		return names.isEmpty() ? null : names.get(0);
	}

	private void deleteTemplateFiles(String name) {
		if (name != null) {
			for (String type : TEMPLATE_TYPES) {
				// File.delete results are ignored, so missing files are skipped quietly.
				new File(name + type).delete();
			}
		}
	}

	private void writeExcel(Workbook wb, String[][] rows, String sheetName, String path) throws IOException {
		try {
			// createSafeSheetName replaces characters Excel forbids and keeps the name within its
			// length limit; null cells are written as empty text.
			Sheet sheet = wb.createSheet(WorkbookUtil.createSafeSheetName(sheetName));
			for (int r = 0; r < rows.length; r++) {
				Row row = sheet.createRow(r);
				for (int c = 0; c < rows[r].length; c++) {
					row.createCell(c).setCellValue(StringUtils.defaultString(rows[r][c]));
				}
			}
			// The stream closes before the workbook, through the nested finally blocks.
			OutputStream out = new FileOutputStream(path);
			try {
				wb.write(out);
			} finally {
				out.close();
			}
		} finally {
			wb.close();
		}
	}

	/** 同样的四行，制表符分隔 */
	private void writeText(String[][] rows, String path) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (String[] row : rows) {
			// StringUtils.join writes null elements as empty; lines end with CR LF and the file is
			// UTF-8.
			sb.append(StringUtils.join(row, '\t')).append("\r\n");
		}
		Files.write(new File(path).toPath(), sb.toString().getBytes("UTF-8"));
	}

	/** 目录、部门和字段（编码、名称、类型、长度、版本中是否可空） */
	private void writeXml(DpLogicTable table, SysDepartment dept, List<DpLogicColumn> columns, Map<String, DpColumnVersionConfig> configs,
			String path) throws IOException {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
		sb.append("<table tablecode=\"").append(xml(table.getCode())).append("\" tablename=\"").append(xml(table.getName()))
				.append("\" departmentcode=\"").append(xml(dept.getCode())).append("\" departmentname=\"")
				.append(xml(dept.getDepartmentName())).append("\">\r\n");
		for (DpLogicColumn column : columns) {
			// configs has an entry for each column given, since asyncWork passes only configured
			// columns.
			sb.append("\t<column code=\"").append(xml(column.getCode())).append("\" name=\"").append(xml(column.getName()))
					.append("\" type=\"").append(xml(column.getType())).append("\" length=\"")
					.append(column.getLen() == null ? "" : column.getLen()).append("\" nullable=\"")
					.append(xml(configs.get(column.getId()).getIsNullable()))
					.append("\"/>\r\n");
		}
		sb.append("</table>\r\n");
		Files.write(new File(path).toPath(), sb.toString().getBytes("UTF-8"));
	}

	private static String xml(String s) {
		// Replacement is a single pass, so existing entities are escaped again (&lt; becomes
		// &amp;lt;); null becomes empty, and apostrophes stay since attributes use double quotes.
		return StringUtils.replaceEach(StringUtils.defaultString(s), new String[] { "&", "<", ">", "\"" },
				new String[] { "&amp;", "&lt;", "&gt;", "&quot;" });
	}
}
