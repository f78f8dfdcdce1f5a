/*
 * Drives the sign-in filters end to end with mock requests. The pre-authenticated filter reads
 * headers or request attributes, the SAML filter reads a Base64 response signed with a test key,
 * the URL filter reads query parameters, and the CAS filter reads an assertion from the session.
 * Each filter is wired to a shared fixture's authentication manager and user lookup, which is
 * rebuilt per test over a database with a tutors table. Results are read from the security
 * context, which is cleared after every test so that one sign-in cannot leak into the next. The
 * group search classes are exercised last, against the same table.
 */
package com.belnoren.security.preauthenticated;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belnoren.security.SignInFixture;
import com.belnoren.security.authentication.BelnoRenAuthentication;
import com.belnoren.security.authentication.BelnoRenPrincipal;
import com.belnoren.security.cas.BelnoRenCasSamlFilter;
import com.belnoren.security.cas.authentication.BelnoRenCasSamlAuthenticationFilter;
import com.belnoren.security.saml.impl.DefaultSamlParser;
import com.belnoren.security.search.BelnoRenDaoAuthoritiesGroupSearch;
import com.belnoren.security.search.BelnoRenGroupSearch;

import java.io.StringReader;
import java.io.StringWriter;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jasig.cas.client.authentication.AttributePrincipalImpl;
import org.jasig.cas.client.validation.AssertionImpl;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.core.io.ClassPathResource;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.cas.ServiceProperties;
import org.springframework.security.core.codec.Base64;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.PortResolverImpl;
import org.springframework.security.web.savedrequest.DefaultSavedRequest;
import org.springframework.util.FileCopyUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class SignInFiltersTest {

	/**
	 * A SAML success status element, spliced into the generated responses.
	 */
	private static final String SUCCESS = "<samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/>";

	/**
	 * Rebuilt in setUp for each test. Its tutors rows pair s300 with TUTORS and jdoe with MENTORS.
	 */
	private SignInFixture fixture;
	private MockHttpServletResponse response = new MockHttpServletResponse();
	private MockFilterChain chain = new MockFilterChain();

	@Before
	public void setUp() throws Exception {
		fixture = new SignInFixture(
				"CREATE TABLE tutors (id VARCHAR(16), grp VARCHAR(32))",
				"INSERT INTO tutors VALUES ('s300', 'TUTORS'), ('jdoe', 'MENTORS')");
	}

	@After
	public void signOut() {
		SecurityContextHolder.clearContext();
	}

	/**
	 * Reads the principal of the current authentication. It fails with an exception when no one is
	 * signed in.
	 */
	private static BelnoRenPrincipal signedIn() {
		return (BelnoRenPrincipal) ((BelnoRenAuthentication) SecurityContextHolder.getContext().getAuthentication()).getPrincipal();
	}

	/**
	 * Each call builds a new filter, with DEFAULT_USERS as the fallback group and /home as the
	 * target when no request was saved. Some tests still change settings on the filter after
	 * afterPropertiesSet.
	 */
	private PreAuthenticatedProcessingFilter preAuthenticatedFilter() throws Exception {
		PreAuthenticatedProcessingFilter filter = new PreAuthenticatedProcessingFilter();
		filter.setAuthenticationManager(fixture.authenticationManager);
		filter.setUserLookupService(fixture.userLookupService);
		filter.setDefaultUserGroup("DEFAULT_USERS");
		filter.setDefaultTargetUrl("/home");
		filter.afterPropertiesSet();
		return filter;
	}

	@Test
	public void headersSignTheUserInAndRedirectToTheSavedRequest() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/app/index");
		request.addHeader("USERNAME", "rroe");
		// Header groups are upper-cased and kept in the order given.
		request.addHeader("GROUPS", "registrar,tutors");
		MockHttpServletRequest saved = new MockHttpServletRequest("GET", "/app/grades");
		saved.setServerName("sis.example.edu");
		// Stored under the key the filter reads the saved request from. After sign-in, the filter
		// redirects to that request's URL, built from the saved server name, and removes the key.
		request.getSession().setAttribute("SPRING_SECURITY_SAVED_REQUEST_KEY", new DefaultSavedRequest(saved, new PortResolverImpl()));

		preAuthenticatedFilter().doFilter(request, response, chain);

		assertEquals("Richard", signedIn().getFirstName());
		assertEquals(Arrays.asList("REGISTRAR", "TUTORS"), signedIn().getGroups());
		assertEquals("http://sis.example.edu/app/grades", response.getRedirectedUrl());
		assertNull(request.getSession().getAttribute("SPRING_SECURITY_SAVED_REQUEST_KEY"));
	}

	@Test
	public void groupsComeFromAttributesTheDatabaseAGroupSearchOrTheDefault() throws Exception {
		BelnoRenGroupSearch groupSearch = new BelnoRenGroupSearch();
		groupSearch.setDataSource(fixture.dataSource);
		// The MENTORS count query matches jdoe's row, so the search adds MENTORS.
		groupSearch.setGroups(Collections.singletonMap("MENTORS", "SELECT COUNT(*) FROM tutors WHERE grp = 'MENTORS' AND id = ?"));
		PreAuthenticatedProcessingFilter filter = preAuthenticatedFilter();
		filter.setGroupSearch(groupSearch);
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/app/index");
		// This time request attributes, not headers, carry the user.
		request.setAttribute("USERNAME", "jdoe");
		request.setAttribute("SISID", "S100");
		filter.doFilter(request, response, chain);
		// ADVISORS comes first, followed by MENTORS from the group search. With no saved request,
		// the redirect goes to the default target.
		assertEquals(Arrays.asList("ADVISORS", "MENTORS"), signedIn().getGroups());
		assertEquals("/home", response.getRedirectedUrl());

		SecurityContextHolder.clearContext();
		request = new MockHttpServletRequest("GET", "/app/index");
		// Only an unknown SIS id is sent; with no groups found, the user gets the default group
		// alone.
		request.addHeader("SISID", "S999");
		preAuthenticatedFilter().doFilter(request, new MockHttpServletResponse(), chain);
		assertEquals(Arrays.asList("DEFAULT_USERS"), signedIn().getGroups());
	}

	@Test
	public void requestWithoutUsernameOrSisIdIsRefused() throws Exception {
		preAuthenticatedFilter().doFilter(new MockHttpServletRequest("GET", "/app/index"), response, chain);
		assertEquals(401, response.getStatus());
		assertNull(SecurityContextHolder.getContext().getAuthentication());

		// a filter configured to read request attributes reads no headers
		PreAuthenticatedProcessingFilter filter = preAuthenticatedFilter();
		filter.setDataAttributeLocation("requestAttribute");
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/app/index");
		request.addHeader("USERNAME", "rroe");
		MockHttpServletResponse refused = new MockHttpServletResponse();
		filter.doFilter(request, refused, chain);
		assertEquals(401, refused.getStatus());
		assertNull(SecurityContextHolder.getContext().getAuthentication());
	}

	private SAMLAuthenticationFilter samlFilter() throws Exception {
		SAMLAuthenticationFilter filter = new SAMLAuthenticationFilter();
		filter.setAuthenticationManager(fixture.authenticationManager);
		filter.setUserLookupService(fixture.userLookupService);
		filter.setSamlParser(new DefaultSamlParser());
		// The certificate the responses' signatures are checked against. It pairs with the key
		// resource that samlResponse signs with.
		filter.setIdpCertificate(new ClassPathResource("saml/idp.crt"));
		filter.afterPropertiesSet();
		return filter;
	}

	/** A response with the status and an assertion for rroe that the identity provider signs, if signed, with its test key. */
	private static String samlResponse(String status, boolean signed) throws Exception {
		// The response holds an assertion for rroe with USERNAME and GROUPS attributes, and the
		// status element is spliced in exactly as given.
		String xml = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\""
				+ " xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ID=\"r1\">"
				+ "<samlp:Status>" + status + "</samlp:Status><saml:Assertion ID=\"a1\"><saml:AttributeStatement>"
				+ "<saml:Attribute Name=\"USERNAME\"><saml:AttributeValue xsi:type=\"xs:string\">rroe</saml:AttributeValue></saml:Attribute>"
				+ "<saml:Attribute Name=\"GROUPS\"><saml:AttributeValue>REGISTRAR</saml:AttributeValue></saml:Attribute>"
				+ "</saml:AttributeStatement></saml:Assertion></samlp:Response>";
		if (signed) {
			DocumentBuilderFactory parser = DocumentBuilderFactory.newInstance();
			parser.setNamespaceAware(true);
			Document document = parser.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
			Element assertion = (Element) document.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Assertion").item(0);
			// Marks ID as an XML ID attribute so that the reference #a1 resolves to the assertion;
			// without it, signing cannot find the element.
			assertion.setIdAttribute("ID", true);
			XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
			// The reference digests the assertion with SHA-256 after removing the enveloped
			// signature and applying exclusive canonicalization.
			Reference reference = factory.newReference("#a1", factory.newDigestMethod(DigestMethod.SHA256, null), Arrays.asList(
					factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
					factory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)), null, null);
			SignedInfo signedInfo = factory.newSignedInfo(
					factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
					factory.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null), Collections.singletonList(reference));
			// The key resource is PEM text: the regex strips the armor lines and all whitespace,
			// leaving the Base64 of a PKCS#8 key.
			String pem = new String(FileCopyUtils.copyToByteArray(new ClassPathResource("saml/idp.key").getInputStream()), "UTF-8");
			PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
					Base64.decode(pem.replaceAll("-----[A-Z ]+-----|\\s", "").getBytes("UTF-8"))));
			// The signature goes inside the assertion, ahead of its attribute statement.
			factory.newXMLSignature(signedInfo, null).sign(new DOMSignContext(key, assertion, assertion.getFirstChild()));
			StringWriter out = new StringWriter();
			// Serialises the signed DOM back to text, so the signature becomes part of the encoded
			// response.
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
			xml = out.toString();
		}
		// The whole response, signed or not, is Base64 encoded and sent as the SAMLResponse form
		// parameter.
		return new String(Base64.encode(xml.getBytes("UTF-8")), "UTF-8");
	}

	@Test
	public void samlResponseWithSuccessSignsTheUserIn() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/app/saml");
		request.addParameter("SAMLResponse", samlResponse(SUCCESS, true));
		samlFilter().doFilter(request, response, chain);

		assertEquals("rroe", signedIn().getUsername());
		assertEquals(Arrays.asList("REGISTRAR"), signedIn().getGroups());
		// With no saved request, the filter redirects to the request's own URL; mock requests use
		// localhost as the server name.
		assertEquals("http://localhost/app/saml", response.getRedirectedUrl());
	}

	@Test
	public void samlResponseWithoutSuccessOrAtAllIsRefused() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/app/saml");
		// A Requester status must end in AccessDeniedException even though the response is signed.
		request.addParameter("SAMLResponse", samlResponse("<samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Requester\"/>", true));
		try {
			samlFilter().doFilter(request, response, chain);
			fail("a SAML response without the success status signed in");
		} catch (AccessDeniedException expected) {
		}
		request = new MockHttpServletRequest("POST", "/app/saml");
		// An unsigned response is refused the same way, even with a success status.
		request.addParameter("SAMLResponse", samlResponse(SUCCESS, false));
		try {
			samlFilter().doFilter(request, response, chain);
			fail("a SAML response that the identity provider did not sign signed in");
		} catch (AccessDeniedException expected) {
		}

		// Without any SAMLResponse parameter, the filter answers 401 instead of throwing.
		samlFilter().doFilter(new MockHttpServletRequest("POST", "/app/saml"), response, chain);
		assertEquals(401, response.getStatus());
		assertNull(SecurityContextHolder.getContext().getAuthentication());
	}

	@Test
	public void urlParametersOnTheFilterUrlSignTheUserIn() throws Exception {
		UrlAuthenticationProcessingFilter filter = new UrlAuthenticationProcessingFilter();
		filter.setAuthenticationManager(fixture.authenticationManager);
		// The group every user gets when the request names none. It is upper-cased on sign-in, as
		// REGISTRAR shows below.
		filter.setGroupToAssign("registrar");
		filter.afterPropertiesSet();

		MockHttpServletRequest other = new MockHttpServletRequest("GET", "/app/index");
		other.setContextPath("/app");
		// A URL other than the sign-in URL under the context path passes down the chain untouched
		// and sets no authentication.
		filter.doFilter(other, response, chain);
		// chain.getRequest is set only when the filter called the chain.
		assertNotNull(chain.getRequest());
		assertNull(SecurityContextHolder.getContext().getAuthentication());

		// a request's GROUPS stands for that request only
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/app/j_spring_security_check");
		request.setContextPath("/app");
		request.addParameter("ID", "1");
		request.addParameter("USERNAME", "jdoe");
		request.addParameter("SISID", "S100");
		request.addParameter("GROUPS", "advisors");
		filter.doFilter(request, new MockHttpServletResponse(), new MockFilterChain());
		assertEquals(Arrays.asList("ADVISORS"), signedIn().getGroups());

		SecurityContextHolder.clearContext();
		request = new MockHttpServletRequest("GET", "/app/j_spring_security_check");
		request.setContextPath("/app");
		request.addParameter("ID", "2");
		request.addParameter("USERNAME", "rroe");
		request.addParameter("SISID", "S200");
		filter.doFilter(request, new MockHttpServletResponse(), new MockFilterChain());
		assertEquals("Richard", signedIn().getFirstName());
		assertEquals(Arrays.asList("REGISTRAR"), signedIn().getGroups());
	}

	@Test
	public void casAssertionGroupsReachTheAuthentication() throws Exception {
		BelnoRenCasSamlAuthenticationFilter filter = new BelnoRenCasSamlAuthenticationFilter();
		ServiceProperties serviceProperties = new ServiceProperties();
		serviceProperties.setService("https://sis.example.edu/app/j_spring_cas_security_check");
		filter.setServiceProperties(serviceProperties);
		filter.setSecurityService(fixture.securityService);
		filter.setAuthenticationManager(fixture.authenticationManager);
		// A comma-separated list of the assertion attributes that groups are read from. Each group
		// gets the prefix and is upper-cased, and the default group is appended last, so tutors
		// becomes GRP_TUTORS, followed by DEFAULT_USERS.
		filter.setGroupAttribute("memberOf,role");
		filter.setGroupPrefix("grp_");
		filter.setConvertToUpperCase(true);
		filter.setDefaultUserGroup("DEFAULT_USERS");
		filter.afterPropertiesSet();

		// A multi-valued attribute, held as a list.
		Map<String, Object> attributes = new HashMap<String, Object>();
		attributes.put("memberOf", Arrays.asList("tutors"));
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/app/j_spring_cas_security_check");
		request.addParameter("ticket", "ST-1");
		// The assertion goes into the session under the key the filter reads, alongside a service
		// ticket parameter.
		request.getSession().setAttribute(BelnoRenCasSamlFilter.CONST_CAS_ASSERTION,
				new AssertionImpl(new AttributePrincipalImpl("jdoe", attributes)));
		filter.doFilter(request, response, chain);

		assertEquals("Jane", signedIn().getFirstName());
		assertEquals(Arrays.asList("GRP_TUTORS", "DEFAULT_USERS"), signedIn().getGroups());

		// cas-client's SAML validation keeps a single group as a String
		SecurityContextHolder.clearContext();
		request = new MockHttpServletRequest("GET", "/app/j_spring_cas_security_check");
		request.addParameter("ticket", "ST-2");
		request.getSession().setAttribute(BelnoRenCasSamlFilter.CONST_CAS_ASSERTION,
				new AssertionImpl(new AttributePrincipalImpl("rroe", Collections.<String, Object>singletonMap("role", "registrar"))));
		filter.doFilter(request, new MockHttpServletResponse(), chain);
		// The plain String value of role counts as one group, registrar.
		assertEquals("Richard", signedIn().getFirstName());
		assertEquals(Arrays.asList("GRP_REGISTRAR", "DEFAULT_USERS"), signedIn().getGroups());
	}

	@Test
	public void groupSearchesJoinTheGroupsFoundBySisIdThenUsername() {
		// A LinkedHashMap keeps the queries in insertion order, which sets the order of groups in
		// the result.
		Map<String, String> groups = new LinkedHashMap<String, String>();
		groups.put("TUTORS", "SELECT COUNT(*) FROM tutors WHERE grp = 'TUTORS' AND id = ?");
		groups.put("MENTORS", "SELECT COUNT(*) FROM tutors WHERE grp = 'MENTORS' AND id = ?");
		BelnoRenGroupSearch search = new BelnoRenGroupSearch();
		search.setDataSource(fixture.dataSource);
		search.setGroups(groups);
		search.setDefaultGroups("USERS");
		// tutor1 has no row, but S300 matches the s300 TUTORS row, and JDOE alone matches jdoe's
		// MENTORS row. The default group is appended after the groups found, and all are joined by
		// commas.
		assertEquals("TUTORS,USERS", search.search("tutor1", "S300"));
		assertEquals("MENTORS,USERS", search.search("JDOE", null));

		BelnoRenDaoAuthoritiesGroupSearch daoSearch = new BelnoRenDaoAuthoritiesGroupSearch();
		daoSearch.setDataSource(fixture.dataSource);
		// One query returns group names from an authority column, instead of one count query per
		// group, and is expected to give the same results as the search above.
		daoSearch.setQueries(Collections.singletonMap("groups", "SELECT grp AS authority FROM tutors WHERE id = ?"));
		daoSearch.setDefaultGroups("USERS");
		assertEquals("TUTORS,USERS", daoSearch.search("tutor1", "S300"));
		assertEquals("MENTORS,USERS", daoSearch.search("jdoe", null));
	}
}
