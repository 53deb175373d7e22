/*
 * Starts an embedded Elasticsearch 2.x node once per JVM; later calls to start return the running
 * node. Settings come from system properties first, then config.properties, then built-in
 * defaults, and main also creates the migration target index and keeps the process alive.
 */
package stubs.elastic;

import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeBuilder;

/**
 * 替身：Elasticsearch 2.x 集群（信用追溯索引，迁移的源与目标）。
 * 以 elasticsearch 2.4.6 jar 中的真实服务端作为内嵌节点运行：
 * 集群名、地址、传输端口取自 classpath 上的 config.properties（elas.cluster.name、elas.host、elas.port），
 * 同名系统属性可覆盖；数据目录取系统属性 elas.data.path，默认 work/es；http 关闭。
 */
public class EsNodeLauncher {

	private static final Logger logger = Logger.getLogger(EsNodeLauncher.class);

	private static Node node;

	public static void main(String[] args) throws Exception {
		if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
			BasicConfigurator.configure();
		}
		final Node started = start();
		createTargetIndex(started, loadConfig());
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				started.close();
			}
		});
		// 节点线程都是守护线程，主线程在此常驻
		new CountDownLatch(1).await();
	}

	/**
	 * 按配置启动节点；已在运行时直接返回该节点
	 */
	public static synchronized Node start() {
		Properties config = loadConfig();
		return start(setting(config, "elas.cluster.name", "elasticsearch"), setting(config, "elas.host", "127.0.0.1"),
				Integer.parseInt(setting(config, "elas.port", "9300")), setting(config, "elas.data.path", "work/es"));
	}

	/**
	 * 启动节点并等到集群可用；已在运行时直接返回该节点
	 */
	public static synchronized Node start(String clusterName, String host, int port, String dataPath) {
		if (node != null && !node.isClosed()) {
			return node;
		}
		Settings settings = Settings.settingsBuilder()
				.put("cluster.name", clusterName)
				.put("path.home", dataPath)
				.put("network.host", host)
				.put("transport.tcp.port", port)
				.put("http.enabled", false)
				// 程序按一页 40000 条、删除时一页 20 亿条查询，原集群放开了结果窗口（默认 10000）
				.put("index.max_result_window", Integer.MAX_VALUE)
				// 只发现自己，不与本机其它节点成群
				.put("discovery.zen.ping.unicast.hosts", host + ":" + port)
				.build();
		node = NodeBuilder.nodeBuilder().settings(settings).node();
		node.client().admin().cluster().prepareHealth().setWaitForYellowStatus().get();
		logger.info("Elasticsearch node started: cluster=" + clusterName + ", transport=" + host + ":" + port
				+ ", data=" + dataPath);
		return node;
	}

	/**
	 * 迁移目标索引（原为另一集群上的追溯索引）不存在时按追溯索引的映射建好：时间字段为日期，其余字符串整值保存
	 */
	private static void createTargetIndex(Node node, Properties config) {
		String index = setting(config, "to.elas.index", "credit_trace_target"), type = setting(config, "to.elas.type", "trace");
		if (!node.client().admin().indices().prepareExists(index).get().isExists()) {
			String time = "{\"type\":\"date\",\"format\":\"yyyy-MM-dd HH:mm:ss\"}";
			node.client().admin().indices().prepareCreate(index).addMapping(type, "{\"" + type + "\":{\"date_detection\":false,"
					+ "\"dynamic_templates\":[{\"strings\":{\"match_mapping_type\":\"string\",\"mapping\":{\"type\":\"string\","
					+ "\"index\":\"not_analyzed\",\"ignore_above\":10000}}}],\"properties\":{\"inserttime\":" + time + ",\"optime\":" + time + "}}}").get();
		}
	}

	private static Properties loadConfig() {
		Properties config = new Properties();
		InputStream in = EsNodeLauncher.class.getClassLoader().getResourceAsStream("config.properties");
		if (in != null) {
			try {
				config.load(in);
				in.close();
			} catch (Exception e) {
				logger.warn("config.properties unreadable: " + e.getMessage());
			}
		}
		return config;
	}

	private static String setting(Properties config, String key, String defaultValue) {
		String value = System.getProperty(key, config.getProperty(key));
		return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
	}
}
