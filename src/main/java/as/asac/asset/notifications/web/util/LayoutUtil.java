/*
 * Builds an absolute URL for a page from its layout set and site. If the layout set has a virtual
 * host, the URL is the protocol, the virtual host, the locale path and the page friendly URL.
 * Otherwise the caller's host is followed by the locale path, the public or private site path, the
 * site friendly URL and the page friendly URL. The protocol argument is used only in the first
 * case and the host only in the second.
 */
package as.asac.asset.notifications.web.util;

import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Company;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.LayoutSet;
import com.liferay.portal.kernel.service.CompanyLocalServiceUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.petra.string.StringPool;
import com.liferay.portal.kernel.util.Validator;

import java.util.Locale;

public class LayoutUtil {
	
	public static String getLayoutURL(Layout layout, String host, String protocol) throws PortalException {
		
		String layoutURL = "";
		
	   	LayoutSet layoutSet = layout.getLayoutSet();
	   	
    	Company company = CompanyLocalServiceUtil.fetchCompany(layout.getCompanyId());
    	
    	Group group = layoutSet.getGroup();
    
        Locale locale = PortalUtil.getSiteDefaultLocale(group.getGroupId());
        
    	boolean privateLayoutSet = layoutSet.getPrivateLayout();
        		
    	// This is empty when the site's default locale is the portal default; otherwise only the
    	// language is kept, so es_ES gives "/es".
    	String localePath = locale.equals(LocaleUtil.getDefault()) ? StringPool.BLANK : StringPool.SLASH + locale.getLanguage();    	
    	  
    	String privateLayoutSetPath = privateLayoutSet ? PortalUtil.getPathFriendlyURLPrivateGroup() : PortalUtil.getPathFriendlyURLPublic();
    	
    	String virtualHost = layoutSet.getVirtualHostname();
    	
    	// Only the exact value "HTTP" yields plain http, while "http", "HTTPS" or any other value
    	// yields https.
    	protocol = protocol.equals("HTTP") ? "http://" : "https://";
    	   	
    	company.getVirtualHostname();
    	
        // The guard makes these string concatenations run only when debug logging is on.
        if (_log.isDebugEnabled()) {
        	_log.debug("layout groupId: " + layout.getGroupId());
        	_log.debug("layoutSet groupId: " + layoutSet.getGroupId());
        	_log.debug("group: " + group.getDescriptiveName());
        	_log.debug("privateLayoutSet: " + privateLayoutSet);
        	_log.debug("localePath: " + localePath);
        	_log.debug("privateLayoutSetPath: " + privateLayoutSetPath);
        	_log.debug("virtualHost: " + virtualHost);
        	_log.debug("companyVirtualHost: " + company.getVirtualHostname());
        	_log.debug("company.getPortalURL(groupId): " + company.getPortalURL(layout.getGroupId()));        	
        }
        
        if (Validator.isNotNull(virtualHost)) {
        	
        	layoutURL = protocol + virtualHost + localePath + layout.getFriendlyURL();     		
                      
        }
        else {
            
        	// The host must already carry its scheme, since no protocol is added here; for
        	// example, host H with the default locale, a public set, site "/site" and page "/home"
        	// gives H, then the public path, then "/site/home".
        	layoutURL = host + localePath + privateLayoutSetPath + group.getFriendlyURL() + layout.getFriendlyURL();                 
        }      
            
		
		return layoutURL;
		
	}
	
	private static Log _log = LogFactoryUtil.getLog(LayoutUtil.class);

}
