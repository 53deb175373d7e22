/*
 * Base class for the web tests. It loads the same two-level Spring context as the web application,
 * and its static block starts an Elasticsearch node on a free port and pushes the file-parse crons
 * far into the future before that context is built. Each test gets a MockMvc with the encoding and
 * Shiro filters. Helpers let subclasses log in with HTTP Basic, run a Quartz job once and wait for
 * it, or run code as a logged-in Shiro subject.
 */
package com.telvorix.test;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Base64;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.servlet.Filter;

import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.mgt.SecurityManager;
import org.apache.shiro.subject.Subject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.matchers.KeyMatcher;
import org.quartz.listeners.JobListenerSupport;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.filter.CharacterEncodingFilter;

import stubs.elastic.EsNodeLauncher;

/**
 * 与 web.xml 相同的上下文与过滤器（编码、Shiro），以 HTTP Basic 登录
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextHierarchy({ @ContextConfiguration("classpath:applicationContext.xml"),
		@ContextConfiguration("classpath:spring-mvc.xml") })
public abstract class WebTestBase {

	static {
		// Elasticsearch 替身节点起在空闲端口上，配置中的各 ES 端口以系统属性指向它
		try (ServerSocket socket = new ServerSocket(0)) {
			String port = String.valueOf(socket.getLocalPort());
			for (String key : new String[] { "elas.port", "from.elas.port", "to.elas.port" }) {
				System.setProperty(key, port);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		// 数据文件解析的触发时间放到远期，测试里经调度器显式触发，不与 cron 竞争
		System.setProperty("quartz.fileParse.cron", "0 0 0 1 1 ? 2099");
		System.setProperty("quartz.fileErrorParse.cron", "0 0 0 1 1 ? 2099");
		// This static block runs when the class loads, before SpringJUnit4ClassRunner builds the
		// context. The node is therefore already listening on the port written to the three
		// properties when the context starts.
		EsNodeLauncher.start("elasticsearch", "127.0.0.1", Integer.parseInt(System.getProperty("elas.port")), "work/es");
	}

	@Autowired
	protected WebApplicationContext wac;

	protected MockMvc mvc;

	@Before
	public void setUpMvc() {
		// The encoding filter comes first, so parameters are decoded as UTF-8 before the Shiro
		// filter reads the request.
		mvc = MockMvcBuilders.webAppContextSetup(wac)
				.addFilters(new CharacterEncodingFilter("UTF-8", true), (Filter) wac.getBean("shiroFilter")).build();
	}

	protected static MockHttpServletRequestBuilder as(String username, MockHttpServletRequestBuilder builder) {
		// The password is always x; for example, user gov sends "Basic Z292Ong=".
		return builder.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((username + ":x").getBytes()));
	}

	/** 经调度器立即运行一个任务（cron 在远期），等它执行完 */
	protected void runJob(String jobName) throws Exception {
		Scheduler scheduler = wac.getBean(Scheduler.class);
		final CountDownLatch done = new CountDownLatch(1);
		// The nanoTime suffix gives each call its own listener name, so the finally block removes
		// only this call's listener.
		final String listener = "test" + System.nanoTime();
		// The listener is registered before triggerJob, so a job that finishes quickly cannot
		// complete unseen. jobWasExecuted also fires when the job threw, so the wait ends in that
		// case too.
		scheduler.getListenerManager().addJobListener(new JobListenerSupport() {
			public String getName() {
				return listener;
			}

			@Override
			public void jobWasExecuted(JobExecutionContext context, JobExecutionException e) {
				done.countDown();
			}
		}, KeyMatcher.keyEquals(JobKey.jobKey(jobName)));
		try {
			scheduler.triggerJob(JobKey.jobKey(jobName));
			// The test fails if the job has not finished within five minutes.
			assertTrue(done.await(5, TimeUnit.MINUTES));
		} finally {
			scheduler.getListenerManager().removeJobListener(listener);
		}
	}

	/** 以某用户登录后在其主体下调用（服务层按当前用户取部门） */
	protected <T> T signedIn(String username, Callable<T> call) throws Exception {
		// Builds a subject from the security manager, outside any request. execute binds the
		// subject to the current thread for the duration of the call.
		Subject subject = new Subject.Builder(wac.getBean("securityManager", SecurityManager.class)).buildSubject();
		subject.login(new UsernamePasswordToken(username, "x"));
		return subject.execute(call);
	}
}
