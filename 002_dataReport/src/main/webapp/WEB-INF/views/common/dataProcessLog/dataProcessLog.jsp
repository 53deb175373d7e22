<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="com.telvorix.common.taskManage.vo.DataProcessLogVo" %>
<%! static String h(Object o) { return o == null ? "" : org.springframework.web.util.HtmlUtils.htmlEscape(o.toString()); } %>
<% DataProcessLogVo vo = (DataProcessLogVo) request.getAttribute("dataProcessLogVo"); %>
<!DOCTYPE html>
<html>
<head><title>数据处理过程</title></head>
<body>
<h3>数据处理过程</h3>
<table>
	<tr><th>批次编号</th><td><%= h(vo.getTaskCode()) %></td></tr>
	<tr><th>部门</th><td><%= h(vo.getDeptName()) %></td></tr>
	<tr><th>数据目录</th><td><%= h(vo.getTableName()) %></td></tr>
	<tr><th>上报方式</th><td><%= h(vo.getReportWay()) %></td></tr>
</table>
<h4>数据接收</h4>
<table>
	<tr><th>开始时间</th><td><%= h(vo.getDataReportStartTime()) %></td></tr>
	<tr><th>截止时间</th><td><%= h(vo.getDataReportEndTime()) %></td></tr>
	<tr><th>耗时</th><td><%= h(vo.getDataReportTime()) %></td></tr>
	<tr><th>成功</th><td><%= h(vo.getDataReportSuccessCnt()) %></td></tr>
	<tr><th>失败</th><td><%= h(vo.getDataReportFailCnt()) %></td></tr>
</table>
<h4>数据清洗</h4>
<table>
	<tr><th>开始时间</th><td><%= h(vo.getRuleCheckStartTime()) %></td></tr>
	<tr><th>结束时间</th><td><%= h(vo.getRuleCheckEndTime()) %></td></tr>
	<tr><th>耗时</th><td><%= h(vo.getRuleCheckTime()) %></td></tr>
	<tr><th>新增</th><td><%= h(vo.getRuleCheckSuccessCnt()) %></td></tr>
	<tr><th>修改</th><td><%= h(vo.getRuleCheckUpdateCnt()) %></td></tr>
	<tr><th>失败</th><td><%= h(vo.getRuleCheckFailCnt()) %></td></tr>
</table>
<h4>数据关联</h4>
<table>
	<tr><th>开始时间</th><td><%= h(vo.getRelationStartTime()) %></td></tr>
	<tr><th>结束时间</th><td><%= h(vo.getRelationEndTime()) %></td></tr>
	<tr><th>耗时</th><td><%= h(vo.getRelationTime()) %></td></tr>
	<tr><th>新增</th><td><%= h(vo.getRelationSuccessCnt()) %></td></tr>
	<tr><th>更新</th><td><%= h(vo.getRelationUpdateCnt()) %></td></tr>
	<tr><th>失败</th><td><%= h(vo.getRelationFailCnt()) %></td></tr>
</table>
</body>
</html>
