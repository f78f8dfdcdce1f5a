/*
 * After a successful login, redirects to the saved request's URL stored in the session when there
 * is one and it is not blank. Before redirecting, it removes the saved request and the
 * login-attempt flag. Otherwise it defers to the inherited handler.
 */
package com.belnoren.security.preauthenticated;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.SavedRequestAwareAuthenticationSuccessHandler;
import org.springframework.security.web.savedrequest.DefaultSavedRequest;

public class BelnoRenSavedRequestAwareAuthenticationSuccessHandler extends
		SavedRequestAwareAuthenticationSuccessHandler {

	private static final Log csLogger = LogFactory
			.getLog(BelnoRenSavedRequestAwareAuthenticationSuccessHandler.class);

	@Override
	public void onAuthenticationSuccess(HttpServletRequest request,
			HttpServletResponse response, Authentication authentication)
			throws ServletException, IOException {

		// getSession() creates a session if none exists, so the later getSession(false) normally
		// finds one.
		DefaultSavedRequest savedRequest = (DefaultSavedRequest) request
				.getSession().getAttribute(
						"SPRING_SECURITY_SAVED_REQUEST_KEY");
		boolean debug = csLogger.isDebugEnabled();

		if (debug) {
			csLogger.debug("DefaultSavedRequest[" + savedRequest + "]");
		}

		// If we did not come from a protected resource then don't try to
		// redirect there.
		if (savedRequest == null
				|| StringUtils.isBlank(savedRequest.getRedirectUrl())) {
			// Returning here skips the attribute cleanup and the redirect below.
			super.onAuthenticationSuccess(request, response, authentication);
			return;
		}

		// Removes any stored authentication failure from the session before leaving the login
		// flow.
		clearAuthenticationAttributes(request);

		// Make sure we don't try to redirect back to this page again
		HttpSession session = request.getSession(false);
		if (session != null) {
			session.removeAttribute("SPRING_SECURITY_SAVED_REQUEST_KEY");
			session.removeAttribute("SPRING_SECURITY_LOGIN_ATTEMPTED");
		}

		if (debug) {
			csLogger.debug("Redirecting to DefaultSavedRequest Url: "
					+ savedRequest.getRedirectUrl());
		}

		// The URL is read from the local reference, so removing the session attribute above does
		// not affect it.
		getRedirectStrategy().sendRedirect(request, response,
				savedRequest.getRedirectUrl());
	}

}
