/*
 * Data access for lineage, using two named-parameter JDBC templates. jdbcTemplate serves
 * DP_DATA_REPROT_CETL and DP_LOGIC_TABLE, and jdbcTemplateCetl serves the transformation
 * repository tables R_TRANSFORMATION, R_STEP, R_TRANS_HOP and ODS_R_EXEC_LOG_STEPS. Rows come back
 * as maps keyed by column name. The service first reads or writes the cached name rows, then turns
 * a transformation name into an id, and loads steps, hops and step run totals by that id.
 */
package com.telvorix.common.dataReport.dao.impl;

import com.telvorix.common.dataReport.dao.CetlInfoDao;
import com.wa.framework.dao.BaseDaoImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class CetlInfoDaoImpl extends BaseDaoImpl implements CetlInfoDao {

	private final NamedParameterJdbcTemplate jdbcTemplateCetl;

	private final NamedParameterJdbcTemplate jdbcTemplate;

	@Autowired
	public CetlInfoDaoImpl(NamedParameterJdbcTemplate jdbcTemplateCetl,  NamedParameterJdbcTemplate jdbcTemplate) {
		this.jdbcTemplateCetl = jdbcTemplateCetl;
		this.jdbcTemplate = jdbcTemplate;
	}

	@Override
	public void addDataReportCetlName(int type, String tableCode, String cetlName) {
		Map<String, Object> params = new HashMap<>();
		// The type is bound as text, so 1 becomes "1". The service later reads N_TYPE back as a
		// BigDecimal.
		params.put("type", String.valueOf(type));
		params.put("tableCode", tableCode);
		params.put("cetlName", cetlName);
		String querySql = "insert into DP_DATA_REPROT_CETL(N_TYPE,TABLE_CODE,S_NAME) values(:type, :tableCode, :cetlName)";
		// Every call inserts a new row. getStepInfo calls this only for a type whose name was
		// blank after reading the table.
		jdbcTemplate.update(querySql, params);
	}

	@Override
	public List<Map<String, Object>> getDataReportTables() {
		// Each logical table code gets the "JC_" prefix, the same form getStepInfo stores in
		// TABLE_CODE; for example, code ABC gives JC_ABC.
		String querySql = "SELECT CONCAT('JC_',CODE) as CODE FROM DP_LOGIC_TABLE";
		return jdbcTemplate.queryForList(querySql, new HashMap<>());
	}

	@Override
	public List<Map<String, Object>> getDataReprotCetl(String tableCode) {
		Map<String, Object> params = new HashMap<>();

		params.put("tableCode", tableCode);
		String querySql = "SELECT * FROM DP_DATA_REPROT_CETL WHERE TABLE_CODE = :tableCode ";
		// Returns every row for the table, which can include several of the same N_TYPE; the
		// service loop keeps the last one read for each type.
		return jdbcTemplate.queryForList(querySql, params);
	}

	/**
	 * 根据转换名字获取转换id
	 *
	 * @param
	 * @return
	 */
	@Override
	public Map<String, Object> getTransformationByName(String name) {
		Map<String, Object> params = new HashMap<>();

		String querySql = "SELECT a.id_transformation, a.name FROM r_transformation a where a.name = :nameStr";
		params.put("nameStr",name);

		// If several transformations share the name, only the first row returned is used. When no
		// row matches, null is returned, and getTrans treats that as nothing found.
		List<Map<String, Object>> transformations = jdbcTemplateCetl.queryForList(querySql, params);
		if (transformations != null && transformations.size() > 0)
		{
			return transformations.get(0);
		}
		return null;
	}


	@Override
	public List<Map<String, Object>> findSteps(String idTransformation) {
		Map<String, Object> params = new HashMap<>();
		// The left join keeps steps whose type row is missing, with a null CODE. The name, type
		// code and GUI coordinates are what the page needs to place each node.
		String querySql = "SELECT name,r_step_type.code,GUI_LOCATION_X,GUI_LOCATION_Y,ID_STEP FROM R_STEP left join r_step_type on R_STEP.id_step_type = r_step_type.id_step_type";
		querySql += " WHERE ID_TRANSFORMATION = :idTransformation";
		params.put("idTransformation",idTransformation);

		return jdbcTemplateCetl.queryForList(querySql, params);
	}

	@Override
	public List<Map<String, Object>> findStepHops(String idTransformation) {
		Map<String, Object> params = new HashMap<>();
		String querySql = "SELECT * FROM R_TRANS_HOP ";
		// Ordering by ID_TRANS_HOP gives the hops in a stable order on each request.
		querySql += " WHERE ID_TRANSFORMATION = :idTransformation order by ID_TRANS_HOP";
		params.put("idTransformation",idTransformation);

		return jdbcTemplateCetl.queryForList(querySql, params);
	}

	@Override
	public List<Map<String, Object>> getStepMsg(String I_ID_TRANSFORMATION, String I_STEPNAME) {

		StringBuilder sql = new StringBuilder();

		// The step's execution log counters are summed over every log row whose transformation
		// name matches the name of the given id. Grouping by STEPNAME, which is also filtered,
		// yields at most one row. A step with no log rows yields an empty list.
		sql.append("    SELECT                                              ");
		sql.append("        S.STEPNAME,                                     ");
		sql.append("        SUM(S.LINES_INPUT) AS LINES_INPUT,              ");
		sql.append("        SUM(S.LINES_OUTPUT) AS LINES_OUTPUT,            ");
		sql.append("        SUM(S.LINES_READ) AS LINES_READ,                ");
		sql.append("        SUM(S.LINES_WRITTEN) AS LINES_WRITTEN,          ");
		sql.append("        SUM(S.LINES_UPDATED) AS LINES_UPDATED,          ");
		sql.append("        SUM(S.ERRORS) AS ERRORS                         ");
		sql.append("      FROM ODS_R_EXEC_LOG_STEPS S, R_TRANSFORMATION T   ");
		sql.append("     WHERE S.TRANSNAME = T.NAME                         ");
		sql.append("       AND T.ID_TRANSFORMATION = :I_ID_TRANSFORMATION   ");
		sql.append("       AND S.STEPNAME = :I_STEPNAME                     ");
		sql.append("    GROUP BY S.STEPNAME                                 ");

		Map<String,Object> param = new HashMap<String, Object>();

		param.put("I_ID_TRANSFORMATION", I_ID_TRANSFORMATION);

		param.put("I_STEPNAME", I_STEPNAME);

		return jdbcTemplateCetl.queryForList(sql.toString(),param);

	}


}
