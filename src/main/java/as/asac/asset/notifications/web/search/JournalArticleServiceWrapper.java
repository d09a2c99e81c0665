package as.asac.asset.notifications.web.search;

import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalService;
import com.liferay.journal.service.JournalArticleLocalServiceWrapper;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceWrapper;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.workflow.WorkflowConstants;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Registered as a ServiceWrapper, so JournalArticleLocalService calls pass through this class
 * before reaching the wrapped service.
 */
@Component(immediate = true, property = {}, service = ServiceWrapper.class)
public class JournalArticleServiceWrapper extends JournalArticleLocalServiceWrapper {

	/**
	 * Injects the wrapped local service.
	 */
	@Reference(unbind = "-")
	private void setJournalArticleLocalService(JournalArticleLocalService journalArticleLocalService) {
		// OSGi calls this on binding. Until then the wrapped service is the null set in the
		// constructor.
		setWrappedService(journalArticleLocalService);
	}

	// A no-argument constructor is needed for the component; the real service arrives later
	// through setJournalArticleLocalService.
	public JournalArticleServiceWrapper() {
		super(null);

	}

	/**
	 * CAPTURES THE TIME AND DATE OF PUBLICATION FROM SCHEDULED FOR USE IN NOTIFICATIONS
	 * FOR A USER USING THE ASSET NOTIFICATIONS
	 * 
	 * @see com.liferay.journal.service.JournalArticleLocalServiceWrapper#updateStatus(long,
	 *      com.liferay.journal.model.JournalArticle, int, java.lang.String,
	 *      com.liferay.portal.kernel.service.ServiceContext, java.util.Map)
	 */
	@Override
	public JournalArticle updateStatus(long userId, JournalArticle article, int status, String articleURL,
			ServiceContext serviceContext, Map<String, Serializable> workflowContext) throws PortalException {

		if (_log.isDebugEnabled()) {
			Date now = new Date();
			_log.debug("updateStatus DATE: " + now);
			_log.debug("updateStatus version: " + article.getVersion());
			_log.debug("updateStatus article: " + article.getStatus());
			_log.debug("updateStatus status: " + status);
			_log.debug("updateStatus groupId: " + serviceContext.getThemeDisplay());

		}

		// only capture the publish date when the status goes from scheduled to
		// approved outside a request (no theme display)
		// ie. not where article is being expired
		if (Validator.isNull(serviceContext.getThemeDisplay()) && article.getStatus() == WorkflowConstants.STATUS_SCHEDULED && status == WorkflowConstants.STATUS_APPROVED) {
			// This is set on the article object before super.updateStatus receives it. Any other
			// status change leaves lastPublishDate untouched.
			article.setLastPublishDate(new Date());
		}

		return super.updateStatus(userId, article, status, articleURL, serviceContext, workflowContext);
	}




	private static final Log _log = LogFactoryUtil.getLog(JournalArticleServiceWrapper.class);



}
