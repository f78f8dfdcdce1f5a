package com.belnoren.security.cas;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jasig.cas.client.util.CommonUtils;

/**
 * init reads nothing from FilterConfig, so all settings must come through the setters before a
 * subclass handles its first request.
 */
public abstract class BelnoRenCasSamlFilter implements Filter {

	public static final String CONST_CAS_ASSERTION = "_const_cas_assertion_";

	/**
	 * The enterprise-wide CAS service name. Must match the service
	 * name the CAS server has.
	 */
	private String service;

	/**
	 * The server name to be where CAS will lookup for the service (serviceUrl).
	 * This is compared against the server name in the serviceUrl for equality.
	 */
	private String serverName;

	/**
	 * SAML 1.1 artifact-profile parameter names; keep them matching the CAS server.
	 */
	protected String artifactParameter = "SAMLart";
	protected String serviceParameter = "TARGET";
	private boolean encodeServiceUrl = true;
	
	/**
	 * Generates the service url to
	 * send to the CAS server.  Will
	 * strip the artifactParameter and encode the service url,
	 * if necessary.
	 */
	protected String constructServiceUrl(HttpServletRequest request, HttpServletResponse response){
		// A set service is used as given and serverName is then ignored; otherwise the URL is
		// rebuilt from serverName and the request, with artifactParameter dropped so the ticket is
		// not sent back.
		return CommonUtils.constructServiceUrl(request, response, service, serverName, artifactParameter, encodeServiceUrl);
	}

	@Override
	public abstract void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException;

	@Override
	public void destroy() {
		// do nothing
	}

	@Override
	public void init(FilterConfig config) throws ServletException {
		// do nothing
	}
	
	public void setArtifactParameter(String artifactParameter) {
		this.artifactParameter = artifactParameter;
	}

	public void setServiceParameter(String serviceParameter) {
		this.serviceParameter = serviceParameter;
	}

	public void setServerName(final String serverName) {
		this.serverName = serverName;
	}

	public void setService(String service) {
		this.service = service;
	}

	public void setEncodeServiceUrl(boolean encodeServiceUrl) {
		this.encodeServiceUrl = encodeServiceUrl;
	}
	
}
