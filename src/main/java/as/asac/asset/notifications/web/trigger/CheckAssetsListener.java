/*
 * Schedules a recurring asset check. Activation and every configuration change run the same
 * method, which builds a cron trigger named after this class and registers this listener with the
 * scheduler engine on the scheduler dispatch destination. Each firing reaches doReceive, which
 * hands the work to the injected search service's checkAssets. Deactivation unregisters the
 * listener, and the timing comes only from the fixed cron constant.
 */
package as.asac.asset.notifications.web.trigger;

import as.asac.asset.notifications.web.constants.AssetNotificationsWebPortletKeys;
import as.asac.asset.notifications.web.search.NotificationAssetEntrySearch;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.messaging.BaseMessageListener;
import com.liferay.portal.kernel.messaging.DestinationNames;
import com.liferay.portal.kernel.messaging.Message;
import com.liferay.portal.kernel.module.framework.ModuleServiceLifecycle;
import com.liferay.portal.kernel.scheduler.SchedulerEngineHelper;
import com.liferay.portal.kernel.scheduler.SchedulerEntry;
import com.liferay.portal.kernel.scheduler.SchedulerEntryImpl;
import com.liferay.portal.kernel.scheduler.SchedulerException;
import com.liferay.portal.kernel.scheduler.Trigger;
import com.liferay.portal.kernel.scheduler.TriggerFactory;

import java.util.Date;
import java.util.Map;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;

/**
 * LISTENER PARA EL CHECKEO PERIODICO DE LOS ASSETS
 */
@Component(
	configurationPid = AssetNotificationsWebPortletKeys.ASSET_NOTIFICATION_ID, immediate = true,
	property = {},
	service = CheckAssetsListener.class
)
public class CheckAssetsListener extends BaseMessageListener {

	@Reference
	private SchedulerEngineHelper _schedulerEngineHelper;

	// The target filter keeps this component from activating until the portal reports itself
	// initialized, so scheduling cannot start earlier.
	@Reference(target = "(module.service.lifecycle=portal.initialized)")
	private ModuleServiceLifecycle _moduleServiceLifecycle;

	@Reference
	private TriggerFactory _triggerFactory;
	
	@Reference
	private NotificationAssetEntrySearch notificationAssetEntrySearch;
	
	@Override
	protected void doReceive(Message message) throws Exception {
		_log.debug("INICIO :: TAREA PROGRAMADA :: CHECK NOTIFICATIONS :: " + new Date());
		// Any exception from the check propagates out of doReceive unhandled here.
		notificationAssetEntrySearch.checkAssets();
		_log.debug("FIN :: TAREA PROGRAMADA :: CHECK NOTIFICATIONS :: " + new Date());
	}

	@Activate
	@Modified
	protected void activate(Map<String, Object> properties) throws SchedulerException {		

		Class<?> clazz = getClass();

		String className = clazz.getName();

		// The class name serves as both job name and group name, and no start or end date is
		// passed, so the cron expression alone sets the timing.
		Trigger trigger = _triggerFactory.createTrigger(className, className, null, null, _DEFAULT_CRON_EXPRESSION);
		
		SchedulerEntry schedulerEntry = new SchedulerEntryImpl(className, trigger);

		_schedulerEngineHelper.register(this, schedulerEntry, DestinationNames.SCHEDULER_DISPATCH);		
	}
	
	@Deactivate
	protected void deactivate() {
		_schedulerEngineHelper.unregister(this);
	}
		
	// Quartz-style fields are seconds, minutes, hours, day of month, month and day of week, so
	// this fires at second 0 of every tenth minute, for example 10:00, 10:10 and 10:20, in every
	// hour of every day.
	private static final String _DEFAULT_CRON_EXPRESSION = "0 */10 * ? * *";

	private static final Log _log = LogFactoryUtil.getLog(CheckAssetsListener.class);

}
