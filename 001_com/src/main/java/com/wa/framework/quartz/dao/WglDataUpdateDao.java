package com.wa.framework.quartz.dao;

import com.wa.framework.dao.BaseDaoImpl;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public class WglDataUpdateDao extends BaseDaoImpl {
	public List<Map<String, Object>> getAllYWTables(){
		// LIKE treats _ as a single-character wildcard, so names such as YWXL... also match; the
		// link table itself is excluded.
		String sql = " select a.TABLE_NAME from user_tab_comments a" +
				" where a.TABLE_NAME like 'YW_L_%' and a.TABLE_TYPE = 'TABLE'" +
				" and a.TABLE_NAME <> 'YW_L_JGSLBGDJ' order by a.TABLE_NAME";
		
		return this.findBySql(sql, (Map) null);
	}
	
	public void updateWglDataStatus(String tableName){
		StringBuffer sb = new StringBuffer();
		sb.append(" update "); 
		// tableName is concatenated into the SQL, so it must be a plain table name such as one
		// returned by getAllYWTables.
		sb.append(tableName);
		sb.append("  b"); 
		sb.append(" set b.jgdj_id ="); 
		// Scalar subquery: when several rows in YW_L_JGSLBGDJ match any of the four keys, the
		// smallest id is taken, so the update does not fail with a too-many-rows error.
		sb.append("         (select min(id)"); 
		sb.append(" from YW_L_JGSLBGDJ a"); 
		sb.append(" where a.jgqc = b.jgqc"); 
		sb.append(" or a.gszch = b.gszch"); 
		sb.append(" or a.tyshxydm = b.tyshxydm"); 
		sb.append(" or a.zzjgdm = b.zzjgdm)"); 
		// Only rows with at least one match are updated, so unmatched rows keep their existing
		// jgdj_id instead of being set to null.
		sb.append(" where exists (select id"); 
		sb.append(" from YW_L_JGSLBGDJ a"); 
		sb.append(" where a.jgqc = b.jgqc"); 
		sb.append(" or a.gszch = b.gszch"); 
		sb.append(" or a.tyshxydm = b.tyshxydm"); 
		sb.append(" or a.zzjgdm = b.zzjgdm)"); 
		
		this.executeUpdateSql(sb.toString(), null);
	}
}
