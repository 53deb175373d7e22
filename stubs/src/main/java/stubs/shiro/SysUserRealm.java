// 登录替身（sign-in stand-in）：不重建框架的登录页，按登录名认出 SYS_USER 的用户（HTTP Basic，不校验密码），并授予全部权限。
package stubs.shiro;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authc.credential.AllowAllCredentialsMatcher;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;

public class SysUserRealm extends AuthorizingRealm {

	private DataSource dataSource;

	public SysUserRealm() {
		// Credentials are never compared here, unlike Shiro's default SimpleCredentialsMatcher, so
		// any password for a known login name passes.
		setCredentialsMatcher(new AllowAllCredentialsMatcher());
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/** 主体为 SYS_USER.ID */
	@Override
	protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {
		String username = ((UsernamePasswordToken) token).getUsername();
		try (Connection conn = dataSource.getConnection();
				PreparedStatement ps = conn.prepareStatement("SELECT ID FROM SYS_USER WHERE USERNAME = ?")) {
			ps.setString(1, username);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					throw new UnknownAccountException(username);
				}
				return new SimpleAuthenticationInfo(rs.getString(1), token.getCredentials(), getName());
			}
		} catch (SQLException e) {
			throw new AuthenticationException(e);
		}
	}

	@Override
	protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
		SimpleAuthorizationInfo info = new SimpleAuthorizationInfo();
		info.addStringPermission("*");
		return info;
	}
}
