-- 初始数据：部门、用户、字典、ETL错误编码

-- 部门（center 为数据中心，编码即 center.dept.code）
INSERT INTO SYS_DEPARTMENT (SYS_DEPARTMENT_ID, CODE, DEPARTMENT_NAME) VALUES ('center', '0000', '数据中心');
INSERT INTO SYS_DEPARTMENT (SYS_DEPARTMENT_ID, CODE, DEPARTMENT_NAME) VALUES ('dept01', '1001', '市场监督管理局');

-- 用户
INSERT INTO SYS_USER (ID, USERNAME, REAL_NAME, DEPARTMENT_ID) VALUES ('u-admin', 'admin', '管理员', 'center');
INSERT INTO SYS_USER (ID, USERNAME, REAL_NAME, DEPARTMENT_ID) VALUES ('u-gov', 'gov', '部门用户', 'dept01');

-- 字典分组
INSERT INTO SYS_DICTIONARY_GROUP (ID, GROUP_KEY, GROUP_NAME) VALUES ('g-reportWay', 'reportWay', '上报方式');
INSERT INTO SYS_DICTIONARY_GROUP (ID, GROUP_KEY, GROUP_NAME) VALUES ('g-task_period', 'task_period', '上报周期');
INSERT INTO SYS_DICTIONARY_GROUP (ID, GROUP_KEY, GROUP_NAME) VALUES ('g-data_category', 'data_category', '数据类别');
INSERT INTO SYS_DICTIONARY_GROUP (ID, GROUP_KEY, GROUP_NAME) VALUES ('g-checkdate', 'checkdate', '不得晚于当天的日期字段');

-- 上报方式（ReportWayEnmu）
INSERT INTO SYS_DICTIONARY (ID, GROUP_ID, DICT_KEY, DICT_VALUE, DICT_ORDER) VALUES ('d-reportWay-0', 'g-reportWay', '0', '手动录入', 0);
INSERT INTO SYS_DICTIONARY (ID, GROUP_ID, DICT_KEY, DICT_VALUE, DICT_ORDER) VALUES ('d-reportWay-1', 'g-reportWay', '1', '文件上传', 1);
INSERT INTO SYS_DICTIONARY (ID, GROUP_ID, DICT_KEY, DICT_VALUE, DICT_ORDER) VALUES ('d-reportWay-2', 'g-reportWay', '2', '数据库上报', 2);
INSERT INTO SYS_DICTIONARY (ID, GROUP_ID, DICT_KEY, DICT_VALUE, DICT_ORDER) VALUES ('d-reportWay-3', 'g-reportWay', '3', 'FTP上报', 3);
INSERT INTO SYS_DICTIONARY (ID, GROUP_ID, DICT_KEY, DICT_VALUE, DICT_ORDER) VALUES ('d-reportWay-4', 'g-reportWay', '4', '接口上传', 4);

-- 上报周期（DP_LOGIC_TABLE.TASK_PERIOD）
INSERT INTO SYS_DICTIONARY (ID, GROUP_ID, DICT_KEY, DICT_VALUE, DICT_ORDER) VALUES ('d-task_period-0', 'g-task_period', '0', '周', 0);
INSERT INTO SYS_DICTIONARY (ID, GROUP_ID, DICT_KEY, DICT_VALUE, DICT_ORDER) VALUES ('d-task_period-1', 'g-task_period', '1', '月', 1);
INSERT INTO SYS_DICTIONARY (ID, GROUP_ID, DICT_KEY, DICT_VALUE, DICT_ORDER) VALUES ('d-task_period-2', 'g-task_period', '2', '季度', 2);
INSERT INTO SYS_DICTIONARY (ID, GROUP_ID, DICT_KEY, DICT_VALUE, DICT_ORDER) VALUES ('d-task_period-3', 'g-task_period', '3', '半年', 3);
INSERT INTO SYS_DICTIONARY (ID, GROUP_ID, DICT_KEY, DICT_VALUE, DICT_ORDER) VALUES ('d-task_period-4', 'g-task_period', '4', '年', 4);
INSERT INTO SYS_DICTIONARY (ID, GROUP_ID, DICT_KEY, DICT_VALUE, DICT_ORDER) VALUES ('d-task_period-5', 'g-task_period', '5', '实时', 5);
INSERT INTO SYS_DICTIONARY (ID, GROUP_ID, DICT_KEY, DICT_VALUE, DICT_ORDER) VALUES ('d-task_period-6', 'g-task_period', '6', '临时', 6);

-- 数据类别（DP_LOGIC_TABLE.DATA_CATEGORY）
INSERT INTO SYS_DICTIONARY (ID, GROUP_ID, DICT_KEY, DICT_VALUE, DICT_ORDER) VALUES ('d-data_category-0', 'g-data_category', '0', '法人', 0);
INSERT INTO SYS_DICTIONARY (ID, GROUP_ID, DICT_KEY, DICT_VALUE, DICT_ORDER) VALUES ('d-data_category-1', 'g-data_category', '1', '自然人', 1);

-- ETL错误编码（40001 为校验规则不通过）
INSERT INTO ETL_ERROR_CODE (ERROR_CODE, ERROR_DESC) VALUES ('40001', '校验规则不通过');
