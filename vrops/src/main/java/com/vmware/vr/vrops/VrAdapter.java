/*
 * Connects to a vCenter server over HTTPS at /sdk with the configured credentials, then logs into
 * the HMS extension that vCenter advertises by reusing the vCenter session key, and uses both
 * connections to report resources and metrics. Each of collect, configure and test reads settings
 * from the adapter instance resource, builds an authenticated vCenter factory first and an HMS
 * factory from it second, and disposes both at the end through asynchronous logouts that close
 * each factory once its logout completes or fails. Certificate configuration decides whether
 * servers are checked by thumbprint or by a trust store. Collection walks a resource tree
 * breadth-first from a site resource and marks monitored resources that were not reached as no
 * longer existing.
 */
package com.vmware.vr.vrops;

import com.integrien.alive.common.adapter3.AdapterBase;
import com.integrien.alive.common.adapter3.DiscoveryParam;
import com.integrien.alive.common.adapter3.DiscoveryResult;
import com.integrien.alive.common.adapter3.IdentifierCredentialProperties;
import com.integrien.alive.common.adapter3.Logger;
import com.integrien.alive.common.adapter3.Relationships;
import com.integrien.alive.common.adapter3.ResourceKey;
import com.integrien.alive.common.adapter3.ResourceStatus;
import com.integrien.alive.common.adapter3.TestParam;
import com.integrien.alive.common.adapter3.config.AdapterConfig;
import com.integrien.alive.common.adapter3.config.CertificateConfig;
import com.integrien.alive.common.adapter3.config.ResourceConfig;
import com.integrien.alive.common.adapter3.describe.AdapterDescribe;
import com.integrien.alive.common.util.CommonConstants;
import com.vmware.vcops.common.l10n.LocalizedMsg;
import com.vmware.vim.binding.hms.SessionManager;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.core.impl.SslUtil;
import com.vmware.vr.vcops.connections.utils.CertificateUtils;
import com.vmware.vr.vcops.connections.utils.ExceptionUtils;
import com.vmware.vr.vcops.connections.vmodl.connection.HmsFactory;
import com.vmware.vr.vcops.connections.vmodl.connection.ServerThumbprintVerifier;
import com.vmware.vr.vcops.connections.vmodl.connection.VcFactory;
import com.vmware.vr.vrops.util.PluginVersion;
import com.vmware.vr.vrops.util.VrAdapterUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.Validate;

/**
 * Vr Adapter implementation using the vR Ops adapter API
 *
 */
public class VrAdapter extends AdapterBase {
	private static Logger _logger = Logger.getDefaultLogger(VrAdapter.class);
	private final VrAdapterUtil adapterUtil = new VrAdapterUtil();

	/**
	 * Connection settings read from the adapter instance; construction fails with
	 * IllegalArgumentException from Validate when host, username or password is null or empty.
	 */
	private final class Settings {
		final URI vcUrl;
		final String username;
		final String password;

		Settings(final String vcHost, final String username, final String password) throws URISyntaxException {
			Validate.notEmpty(vcHost, "vcHost");
			Validate.notEmpty(username, "username");
			Validate.notEmpty(password, "password");
			this.vcUrl = new URI("https", vcHost.trim(), "/sdk", null);
			this.username = username;
			this.password = password;
		}
	}

	/**
	 * Computes one thumbprint per certificate in iteration order and logs each; null or empty
	 * input yields an empty list rather than null.
	 */
	private static Collection<String> getThumbprints(final Collection<X509Certificate> trustedCerts)
			throws GeneralSecurityException {
		if (trustedCerts == null || trustedCerts.isEmpty()) {
			return Collections.emptyList();
		} else {
			final List<String> result = new ArrayList<>();
			for (final X509Certificate cert : trustedCerts) {
				final String thumbprint = SslUtil.computeCertificateThumbprint(cert);
				_logger.info("VCs X509Certificate is " + thumbprint);
				result.add(thumbprint);
			}
			return result;
		}
	}

	/**
	 * Parses each configured certificate string in order; one unparsable entry aborts the whole
	 * call with its exception.
	 */
	private static Collection<X509Certificate> getCertificates(final Collection<CertificateConfig> certConfigs)
			throws CertificateException, UnsupportedEncodingException {
		if (certConfigs == null || certConfigs.isEmpty()) {
			return Collections.emptyList();
		} else {
			final List<X509Certificate> result = new ArrayList<>();
			for (final CertificateConfig cc : certConfigs) {
				result.add(CertificateUtils.getCertificate(cc.getCertificateString()));
			}
			return result;
		}
	}

	/**
	 * Starts from the store returned by CertificateUtils.createTrustStore and adds every
	 * certificate as a trusted entry; with no certificates that store is returned unchanged.
	 */
	private static KeyStore createTrustStore(final Collection<X509Certificate> trustedCerts)
			throws GeneralSecurityException, IOException {
		final KeyStore result = CertificateUtils.createTrustStore();
		if (trustedCerts == null || trustedCerts.isEmpty()) {
			return result;
		} else {
			// Gives each entry a distinct alias, because setCertificateEntry replaces an entry
			// with an existing alias; two certificates get hms_cert_0 and hms_cert_1.
			class AliasGen {
				private int index = 0;

				String next() {
					return "hms_cert_" + Integer.toString(index++);
				}
			}
			final AliasGen gen = new AliasGen();
			for (final X509Certificate cert : trustedCerts) {
				result.setCertificateEntry(gen.next(), cert);
			}
			return result;
		}
	}

	/**
	 * Passes a null instance name and id to the base class.
	 */
	public VrAdapter() {
		this(null, null);
	}

	public VrAdapter(String instanceName, Integer instanceId) {
		super(instanceName, instanceId);
		_logger.info(String.format("Version %s. Build %s.", PluginVersion.getVersion(), PluginVersion.getBuildNumber()));
	}

	@Override
	public AdapterDescribe onDescribe() {
		_logger.info("Inside onDescribe method of VrAdapter class");

		return adapterUtil.createAdapterDescribe();
	}

	@Override
	public DiscoveryResult onDiscover(DiscoveryParam discParam) {
		_logger.info("Inside onDiscover method of VrAdapter class");
		DiscoveryResult discoveryResult = new DiscoveryResult(discParam.getAdapterInstResource());
		return discoveryResult;
	}

	/**
	 * Opens both sessions first; on any connection failure the adapter instance is marked failed
	 * with an error status and the method returns before collecting anything.
	 */
	@Override
	public void onCollect(final ResourceConfig adapterInstResource,
			final Collection<ResourceConfig> monitoringResources) {
		_logger.info("Inside onCollect method of VrAdapter class");
		HmsFactory hmsFactory = null;
		Settings settings = getSettings(adapterInstResource);
		VcFactory vcFactory = null;
		try {
			vcFactory = createAuthenticatedVcFactory(settings);
			if(vcFactory == null) {
				adapterInstResource.setState(CommonConstants.ResourceStateEnum.RESOURCE_STATE_FAILED);
				setResourceStatus(adapterInstResource, new LocalizedMsg("Unable to connect"),
						CommonConstants.ResourceStatusEnum.RESOURCE_STATUS_ERROR);
				_logger.error("vc factory was null");
				return;
			}
			hmsFactory = createAuthenticatedHmsFactory(vcFactory, settings);
			if (hmsFactory == null) {
				adapterInstResource.setState(CommonConstants.ResourceStateEnum.RESOURCE_STATE_FAILED);
				setResourceStatus(adapterInstResource, new LocalizedMsg("Unable to connect"),
						CommonConstants.ResourceStatusEnum.RESOURCE_STATUS_ERROR);
				_logger.error("hms factory was null");
				// The vCenter session is already open at this point, so it is released before
				// returning.
				disposeAuthenticatedVcFactoryAsync(vcFactory);
				return;
			}
		} catch (Exception e) {
			adapterInstResource.setState(CommonConstants.ResourceStateEnum.RESOURCE_STATE_FAILED);
			setResourceStatus(adapterInstResource, new LocalizedMsg(e.getLocalizedMessage()),
					CommonConstants.ResourceStatusEnum.RESOURCE_STATUS_ERROR);
			_logger.error(e.getMessage());
			// vcFactory is still null if its own creation threw, and the dispose call then does
			// nothing; if the HMS step threw, this releases the open vCenter session.
			disposeAuthenticatedVcFactoryAsync(vcFactory);
			return;
		}
		try {

			DiscoveryResult discoveryResult = new DiscoveryResult(adapterInstResource);
			// Attaches the discovery result to the inherited collectResult so the resources and
			// relationships added below belong to this collection.
			collectResult.setDiscoveryResult(discoveryResult);
			Queue<ResourceInterface> resources = new LinkedList<>();
			VrContextData vrContextData = new VrContextData(hmsFactory, vcFactory, adapterInstResource.getInterval());
			// Indexes every cached monitoring resource by id; ids removed during the walk leave
			// only the resources that were not reached. Collectors.toMap throws
			// IllegalStateException if two resources share an id.
			Map<Integer, ResourceConfig> mapResourcesById = adapterCache.getMonitoringResources().stream()
					.collect(Collectors.toMap(ResourceConfig::getResourceId, Function.identity()));

			// The site resource is the root of the walk; its connection URL is the vCenter URL
			// from the instance settings.
			SiteResource siteResource = new SiteResource(getAdapterKind(), vrContextData,
					getConnectionURL(getAdapterConfig()));
			Relationships relationships = new Relationships();
			relationships.setRelationships(adapterInstResource.getResourceKey(),
					Arrays.asList(siteResource.getResourceKey()));
			discoveryResult.addRelationships(relationships);

			resources.add(siteResource);

			// Breadth-first walk: a resource not yet known is only added to discovery and its
			// children are not queued, so they are not visited in this cycle.
			while (!resources.isEmpty()) {
				ResourceInterface resource = resources.poll();
				final ResourceKey resourceKey = resource.getResourceKey();
				if (isNewResource(resourceKey)) {
					discoveryResult.addResource(new ResourceConfig(resourceKey));
					continue;
				}

				resources.addAll(resource.getChildResources());
				// Children are queued before the config lookup, so the walk still goes below a
				// resource that has no monitoring configuration.
				final ResourceConfig resourceConfig = getMonitoringResource(resourceKey);
				if (resourceConfig == null) {
					continue;
				}
				// Marks the resource as reached so the loop after the walk does not treat it as
				// gone.
				if (mapResourcesById.remove(resourceConfig.getResourceId()) != null) {
					_logger.info("removing resource configuration: " + resourceConfig.getResourceName());
				}

				relationships = new Relationships();
				relationships.setRelationships(resourceKey, resource.getChildResourceKeys());

				discoveryResult.addRelationships(relationships);

				// Metrics are attached only to resources that passed the config lookup above.
				addMetricData(resourceConfig, resource.getMetricData());
			}

			// whatever was not visited above no longer exists
			for (ResourceConfig stoppedResourceConfig : mapResourcesById.values()) {
				_logger.info("setting state to Not Existing of the resource configuration with name:"
						+ stoppedResourceConfig.getResourceName());
				changeResourceState(getMonitoringResource(stoppedResourceConfig.getResourceKey()),
						DiscoveryResult.StateChangeEnum.NOTEXIST);
			}
		} catch (Exception e) {

			// A failure during the walk marks the adapter instance failed but, unlike the
			// connection failures above, sets no resource status.
			_logger.warn("Failed to collect data ", e);
			adapterInstResource.setState(CommonConstants.ResourceStateEnum.RESOURCE_STATE_FAILED);
		} finally {
			// Both sessions are released whether collection succeeded or failed; null factories
			// are ignored by the dispose methods.
			disposeAuthenticatedVcFactoryAsync(vcFactory);
			disposeAuthenticatedHmsFactoryAsync(hmsFactory);
		}
	}

	@Override
	public void onConfigure(final ResourceStatus resStatus, final ResourceConfig adapterInstResource) {
		final Settings settings = getSettings(adapterInstResource);
		VcFactory vcFactory = null;
		HmsFactory hmsFactory;
		try {
			vcFactory = createAuthenticatedVcFactory(settings);
			hmsFactory = createAuthenticatedHmsFactory(vcFactory, settings);
		} catch (Exception e) {
			adapterInstResource.setState(CommonConstants.ResourceStateEnum.RESOURCE_STATE_FAILED);
			setResourceStatus(adapterInstResource, new LocalizedMsg(e.getLocalizedMessage()),
					CommonConstants.ResourceStatusEnum.RESOURCE_STATUS_ERROR);
			_logger.error(e.getMessage());
			setResourceDown(adapterInstResource, System.currentTimeMillis());
			// A vCenter session opened before the HMS step failed is released too.
			disposeAuthenticatedVcFactoryAsync(vcFactory);
			return;
		}
		// On success both factories are released and no resource state is set.
		disposeAuthenticatedVcFactoryAsync(vcFactory);
		disposeAuthenticatedHmsFactoryAsync(hmsFactory);
	}

	@Override
	public boolean onTest(final TestParam tp) {
		boolean result = false;
		final Settings settings = getSettings(tp.getAdapterConfig().getAdapterInstResource());
		HmsFactory hmsFactory = null;
		VcFactory vcFactory = null;
		try {
			vcFactory = createAuthenticatedVcFactory(settings);
			if (vcFactory != null) {
                hmsFactory = createAuthenticatedHmsFactory(vcFactory, settings);
            }
		} catch (Exception e) {
			final String errorMessage = "Failed to authenticate to HMS server.";
			tp.setErrorMsg(errorMessage);
			_logger.error(errorMessage);
			_logger.error(e.getMessage());
			result = false;
		}
		if (hmsFactory != null) {
			result = true;
		}
		// Released in every path, including after an exception, since dispose ignores null.
		disposeAuthenticatedVcFactoryAsync(vcFactory);
		disposeAuthenticatedHmsFactoryAsync(hmsFactory);
		return result;
	}

	@Override
	public String getConnectionURL(final AdapterConfig ac) {
		return getSettings(ac.getAdapterInstResource()).vcUrl.toString();
	}

	@Override
	public boolean isResourceRenameAllowed() {
		return true;
	}

	/**
	 * Reads the vchost identifier and the username and password credentials; a URISyntaxException
	 * from building the URL is rethrown unchecked through ExceptionUtils.
	 */
	private Settings getSettings(final ResourceConfig rc) {
		final IdentifierCredentialProperties icp = new IdentifierCredentialProperties(adapterLoggerFactory, rc);
		final String vcHost = icp.getIdentifier("vchost");
		final String username = icp.getCredential("username");
		final String password = icp.getCredential("password");
		try {
			return new Settings(vcHost, username, password);
		} catch (final URISyntaxException e) {
			throw ExceptionUtils.getRuntimeException(e);
		}
	}

	/**
	 * Uses thumbprint checking unless some configured certificate enforces hostname verification,
	 * in which case all configured certificates go into a trust store instead; with no configured
	 * certificates useThumbprints stays true.
	 */
	private VcFactory createVCStubFactory(final URI vcUrl) {
		boolean useThumbprints = true;
		// Stops at the first certificate that enforces hostname verification; flags false then
		// true end with useThumbprints false.
		for (final CertificateConfig cc : getCertificateMap().values()) {
			useThumbprints &= !cc.getEnforceHostnameVerification();
			if (!useThumbprints)
				break;
		}
		final Collection<X509Certificate> trustedCerts;
		try {
			trustedCerts = getCertificates(getCertificateMap().values());
		} catch (final CertificateException | UnsupportedEncodingException e) {
			throw ExceptionUtils.getRuntimeException(e);
		}
		final VcFactory stubFactory;
		if (useThumbprints) {
			final Collection<String> thumbprints;
			try {
				thumbprints = getThumbprints(trustedCerts);
			} catch (final GeneralSecurityException e) {
				throw ExceptionUtils.getRuntimeException(e);
			}
			// Only the first certificate's thumbprint is passed to the verifier.
			stubFactory = new VcFactory(vcUrl, new ServerThumbprintVerifier(thumbprints.toArray(new String[0])[0]), null);
		} else {
			final KeyStore trustStore;
			try {
				trustStore = createTrustStore(trustedCerts);
			} catch (final GeneralSecurityException | IOException e) {
				throw ExceptionUtils.getRuntimeException(e);
			}
			// Trust store mode passes no thumbprint verifier.
			stubFactory = new VcFactory(vcUrl, null, trustStore);
		}
		return stubFactory;
	}

	/**
	 * Same mode choice as for vCenter, but the thumbprint checked is the one vCenter reports for
	 * the HMS extension and it is passed in both modes; the trust store is added only when
	 * hostname verification is enforced.
	 */
	private HmsFactory createHmsStubFactory(final URI hmsUrl, final String thumbprint) {
		boolean useThumbprints = true;
		for (final CertificateConfig cc : getCertificateMap().values()) {
			useThumbprints &= !cc.getEnforceHostnameVerification();
			if (!useThumbprints)
				break;
		}
		final Collection<X509Certificate> trustedCerts;
		try {
			trustedCerts = getCertificates(getCertificateMap().values());
		} catch (final CertificateException | UnsupportedEncodingException e) {
			throw ExceptionUtils.getRuntimeException(e);
		}
		final HmsFactory stubFactory;
		if (useThumbprints) {
			stubFactory = new HmsFactory(hmsUrl, new ServerThumbprintVerifier(thumbprint), null);
		} else {
			final KeyStore trustStore;
			try {
				trustStore = createTrustStore(trustedCerts);
			} catch (final GeneralSecurityException | IOException e) {
				throw ExceptionUtils.getRuntimeException(e);
			}
			stubFactory = new HmsFactory(hmsUrl, new ServerThumbprintVerifier(thumbprint), trustStore);
		}
		return stubFactory;
	}

	/**
	 * Locates HMS through the extension URI and thumbprint registered in vCenter, then logs in
	 * with the current vCenter session key and the configured username, so no HMS password is
	 * sent. Returns null when vCenter reports no extension URI.
	 */
	private HmsFactory createAuthenticatedHmsFactory(final VcFactory vcFactory, final Settings settings)
			throws Exception {
		HmsFactory hmsFactory = null;
		ServiceInstance serviceInstance = vcFactory.getServiceInstance();
		final URI hmsExtensionUri = vcFactory.getHmsExtensionUri(serviceInstance);
		if (hmsExtensionUri == null) {
			_logger.debug("hms extension uri was not present");
			return hmsFactory;
		}
		hmsFactory = createHmsStubFactory(hmsExtensionUri, vcFactory.getHmsExtensionThumbprint(serviceInstance));
		try {
			com.vmware.vim.binding.hms.ServiceInstance si = hmsFactory.getServiceInstance();
			final SessionManager sessionManager = hmsFactory.getSessionManager(si);
			sessionManager.loginByVcSessionId(vcFactory.getSessionManager().getCurrentSession().getKey(), settings.username, null);
		} catch (Exception exc) {
			try {
				hmsFactory.close();
			} catch (final Exception nested) {
				exc.addSuppressed(nested);
			}
			_logger.error("error while logging into hms: " + exc.getMessage());
			throw exc;
		}
		return hmsFactory;
	}

	/**
	 * Starts the HMS logout and returns without waiting; the callback closes the factory when the
	 * logout finishes, whether it succeeded or failed, and a close error is only logged. Null
	 * input is ignored so callers can pass a factory that was never created.
	 */
	private void disposeAuthenticatedHmsFactoryAsync(final HmsFactory hmsFactory) {
		if (hmsFactory != null) {
			hmsFactory.getSessionManager(hmsFactory.getServiceInstance()).logout(new BlockingFuture<Void>() {
				@Override
				public void set(final Void ret) {
					// The future is completed before the factory is closed, so a close error
					// cannot keep it from completing.
					super.set(ret);
					try {
						hmsFactory.close();
					} catch (Exception e) {
						_logger.warn("Failed to dispose hms factory", e);
					}
				}

				@Override
				public void setException(final Exception fault) {
					super.setException(fault);
					try {
						hmsFactory.close();
					} catch (Exception e) {
						_logger.warn("Failed to dispose hms factory", e);
					}
				}
			});
		}
	}

	/**
	 * Builds the factory with the configured trust mode and logs in with username and password; on
	 * failure it closes the factory and rethrows, so it only returns a logged-in factory.
	 */
	private VcFactory createAuthenticatedVcFactory(final Settings settings) throws Exception {
		VcFactory vcFactory = createVCStubFactory(settings.vcUrl);
		_logger.info("vcURL: " + settings.vcUrl);
		try {
			vcFactory.getSessionManager().login(settings.username, settings.password, null);
		} catch (Exception exc) {
			try {
				// A failure while closing is attached as suppressed so the login error stays the
				// one thrown.
				vcFactory.close();
			} catch (final Exception nested) {
				exc.addSuppressed(nested);
			}
			_logger.error("error: " + exc.getMessage());
			throw exc;
		}
		return vcFactory;
	}

	/**
	 * Mirrors the HMS disposal: the logout is asynchronous and the factory is closed in both
	 * completion paths.
	 */
	private void disposeAuthenticatedVcFactoryAsync(final VcFactory vcFactory) {
		if (vcFactory != null) {
			vcFactory.getSessionManager().logout(new BlockingFuture<Void>() {
				@Override
				public void set(final Void ret) {
					super.set(ret);
					try {
						vcFactory.close();
					} catch (Exception e) {
						_logger.warn("Failed to dispose vc factory", e);
					}
				}

				@Override
				public void setException(final Exception fault) {
					// The factory is closed even when the logout fails, so a failed logout still
					// releases the connection.
					super.setException(fault);
					try {
						vcFactory.close();
					} catch (Exception e) {
						_logger.warn("Failed to dispose vc factory", e);
					}
				}
			});
		}
	}
}
