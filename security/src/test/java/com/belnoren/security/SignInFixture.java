/*
 * Builds the sign-in pipeline over a fresh H2 database: security and domain services over their
 * JDBC DAOs, a user lookup chain, a user populator, and an authentication manager with one
 * pre-authenticated provider and two decorators. A small bean factory holds the three shared
 * services so that autowire can fill each bean's @Autowired fields. The public fields let tests
 * read the data and swap providers or lookup services after construction.
 */
package com.belnoren.security;

import com.belnoren.security.authentication.BelnoRenAuthenticationManager;
import com.belnoren.security.authentication.BelnoRenPreAuthenticatedAuthenticationProvider;
import com.belnoren.security.dao.impl.JdbcDomainDao;
import com.belnoren.security.dao.impl.JdbcSecurityDao;
import com.belnoren.security.decorator.UserDetailsDecorator;
import com.belnoren.security.decorator.impl.DomainDecorator;
import com.belnoren.security.decorator.impl.PropertiesDecorator;
import com.belnoren.security.populator.impl.JdbcUserPopulator;
import com.belnoren.security.service.UserLookupService;
import com.belnoren.security.service.UserLookupServiceUtil;
import com.belnoren.security.service.impl.DaoUserLookupService;
import com.belnoren.security.service.impl.DefaultDomainService;
import com.belnoren.security.service.impl.DefaultSecurityService;

import java.util.Arrays;
import java.util.Collections;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.AutowiredAnnotationBeanPostProcessor;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.security.authentication.AuthenticationProvider;

/**
 * The sign-in pipeline joined as a host application joins it, over H2: users jdoe (group ADVISORS,
 * role advisor: course and grades) and rroe (group REGISTRAR, role registrar: course).
 */
public class SignInFixture {

	public final DataSource dataSource;
	public final DefaultSecurityService securityService = new DefaultSecurityService();
	public final DefaultDomainService domainService = new DefaultDomainService();
	public final UserLookupServiceUtil userLookupService = new UserLookupServiceUtil();
	public final BelnoRenAuthenticationManager authenticationManager = new BelnoRenAuthenticationManager();

	private final DefaultListableBeanFactory container = new DefaultListableBeanFactory();

	public SignInFixture(String... rows) throws Exception {
		// The caller's rows go first and the five base rows after them. With nine caller rows the
		// array holds fourteen, with the base rows at indexes 9 to 13, so a caller's statement
		// runs before the base rows exist.
		String[] all = Arrays.copyOf(rows, rows.length + 5);
		System.arraycopy(new String[] {
				"INSERT INTO red_app_fn (app_fn, app_id) VALUES ('course', 'SIS'), ('grades', 'SIS')",
				"INSERT INTO red_roles VALUES ('advisor', 'course', 'R', 'X', 'X', 'X'), ('advisor', 'grades', 'X', 'X', 'X', 'X'),"
						+ " ('registrar', 'course', 'F', 'F', 'F', 'X')",
				"INSERT INTO red_role_mapping (group_id, role_id) VALUES ('ADVISORS', 'advisor'), ('REGISTRAR', 'registrar')",
				"INSERT INTO red_user (user_id, first_name, last_name, stu_id, email) VALUES ('jdoe', 'Jane', 'Doe', 'S100', 'jdoe@example.edu'),"
						+ " ('rroe', 'Richard', 'Roe', 'S200', 'rroe@example.edu')",
				"INSERT INTO red_user_group (user_id, group_id) VALUES ('jdoe', 'ADVISORS')" }, 0, all, rows.length, 5);
		dataSource = TestDatabase.create(all);

		JdbcSecurityDao securityDao = new JdbcSecurityDao();
		securityDao.setDataSource(dataSource);
		securityService.setSecurityDao(securityDao);
		JdbcDomainDao domainDao = new JdbcDomainDao();
		domainDao.setDataSource(dataSource);
		domainService.setDomainDao(domainDao);
		// Registered by name before any autowiring, since the post-processor resolves @Autowired
		// fields only from beans the factory already holds.
		container.registerSingleton("securityService", securityService);
		container.registerSingleton("domainService", domainService);
		container.registerSingleton("userLookupService", userLookupService);
		AutowiredAnnotationBeanPostProcessor autowiring = new AutowiredAnnotationBeanPostProcessor();
		autowiring.setBeanFactory(container);
		container.addBeanPostProcessor(autowiring);
		// domainService is itself autowired, so this must come after the registrations and the
		// post-processor.
		autowire(domainService);

		userLookupService.setUserLookupServices(Collections.<UserLookupService>singletonList(autowire(new DaoUserLookupService())));

		JdbcUserPopulator populator = new JdbcUserPopulator();
		populator.setDatasource(dataSource);
		// Only the column side is lower-cased, so the argument must already be lower case to match
		// jdoe. stu_id is read as the SIS id, S100 for jdoe.
		populator.setQuery("SELECT stu_id FROM red_user WHERE LOWER(user_id) = ?");
		populator.setSisIdField("stu_id");
		autowire(authenticationManager);
		authenticationManager.setProviders(Arrays.<AuthenticationProvider>asList(new BelnoRenPreAuthenticatedAuthenticationProvider()));
		authenticationManager.setUserPopulator(populator);
		authenticationManager.setUserDetailDecorators(Arrays.<UserDetailsDecorator>asList(autowire(new DomainDecorator()),
				autowire(new PropertiesDecorator())));
	}

	/** Fills the @Autowired fields of the bean, as the host's Spring container does. */
	public <T> T autowire(T bean) {
		container.autowireBean(bean);
		return bean;
	}
}
