/*
 * Starts a Spring context, runs one mock request through its filter bean, then reads back the
 * authentication that filter left for the current thread and prints the principal's details,
 * permissions, authorities and properties. The context is closed whatever happens.
 */
package com.belnoren.security.example;

import com.belnoren.security.authentication.BelnoRenAuthentication;
import com.belnoren.security.authentication.BelnoRenPrincipal;
import com.belnoren.security.model.BelnoRenProperty;

import java.util.List;

import javax.servlet.Filter;

import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Sends one request with USERNAME and GROUPS headers through the PreAuthenticatedProcessingFilter
 * of example-context.xml and prints who was signed in. spring-test's mock request and response
 * stand in for the servlet container.
 */
public class ExampleMain {

	public static void main(String[] args) throws Exception {
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("example-context.xml");
		// The try keeps the context open until all output is printed, and the finally closes it
		// even if the filter or a cast throws.
		try {
			Filter filter = (Filter) context.getBean("preAuthenticatedFilter");

			MockHttpServletRequest request = new MockHttpServletRequest("GET", "/sis/index");
			request.addHeader("USERNAME", "jdoe");
			request.addHeader("GROUPS", "staff");
			MockHttpServletResponse response = new MockHttpServletResponse();
			// MockFilterChain ends the chain here, so only the filter's own work runs before the
			// security context is read on this same thread.
			filter.doFilter(request, response, new MockFilterChain());

			// If the filter stored no authentication this is null, and the next line throws a
			// NullPointerException.
			BelnoRenAuthentication auth = (BelnoRenAuthentication) SecurityContextHolder.getContext().getAuthentication();
			BelnoRenPrincipal principal = (BelnoRenPrincipal) auth.getPrincipal();
			System.out.println("Signed in:   " + principal.getUsername() + " (" + principal.getFirstName() + " "
					+ principal.getLastName() + ", SIS id " + principal.getSisID() + ")");
			System.out.println("Groups:      " + principal.getGroups());
			System.out.println("Permissions: " + auth.getUserPermissions());
			System.out.println("Authorities: " + auth.getAuthorities());
			System.out.println("Domains:     " + principal.getProperty("domains"));
			for (String name : principal.getPropertyNames()) {
				// "domains" was printed whole above. Every other property is cast to a List of
				// BelnoRenProperty, so any other value type throws a ClassCastException.
				if (!"domains".equals(name)) {
					for (Object property : (List<?>) principal.getProperty(name)) {
						System.out.println("Property:    " + name + " = " + ((BelnoRenProperty) property).getValue());
					}
				}
			}
			// This is null unless the filter sent a redirect.
			System.out.println("Redirect:    " + response.getRedirectedUrl());
		} finally {
			context.close();
		}
	}
}
