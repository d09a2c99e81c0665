/*
 * Wires the module's components by reading their DS descriptors and injecting services through
 * reflection. It then lets tests drive configuration, indexing, scheduled publishing and scheduler
 * firings. Its state lives in store, search, push and an in-memory database.
 */
package as.asac.asset.notifications.standin;

import com.liferay.calendar.model.CalendarBooking;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.portal.kernel.messaging.Message;
import com.liferay.portal.kernel.messaging.MessageListener;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.module.framework.ModuleServiceLifecycle;
import com.liferay.portal.kernel.portlet.ConfigurationAction;
import com.liferay.portal.kernel.portlet.LiferayPortletRequest;
import com.liferay.portal.kernel.scheduler.SchedulerEngineHelper;
import com.liferay.portal.kernel.scheduler.SchedulerEntry;
import com.liferay.portal.kernel.scheduler.Trigger;
import com.liferay.portal.kernel.scheduler.TriggerFactory;
import com.liferay.portal.kernel.search.IndexerPostProcessor;
import com.liferay.portal.kernel.security.permission.PermissionCheckerFactoryUtil;
import com.liferay.portal.kernel.service.CompanyLocalServiceUtil;
import com.liferay.portal.kernel.service.GroupLocalServiceUtil;
import com.liferay.portal.kernel.service.RoleLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceWrapper;
import com.liferay.portal.kernel.service.UserLocalServiceUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.InfrastructureUtil;
import com.liferay.portal.kernel.util.PortletKeys;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portal.kernel.workflow.WorkflowConstants;
import com.liferay.portal.search.query.Queries;
import com.liferay.portal.search.searcher.SearchRequestBuilderFactory;
import com.liferay.portal.search.searcher.Searcher;

import java.io.File;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletConfig;
import javax.portlet.PortletPreferences;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import javax.xml.parsers.DocumentBuilderFactory;

import org.hsqldb.jdbc.JDBCDataSource;

import org.json.JSONObject;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in of Liferay Portal, the module's host: it loads a JSON data file,
 * installs the stand-in services over it, creates the database from
 * META-INF/sql/tables.sql, starts the components of the DS descriptors in
 * target/classes/OSGI-INF and hands each on as the portal would, starts the
 * push service stand-in, then runs the commands it is given:
 * configure <groupId> name=value..., publish, index and tick.
 */
public class PortalStandIn {

	public static void main(String[] arguments) throws Exception {
		PortalStandIn portalStandIn = new PortalStandIn(
			new String(
				Files.readAllBytes(Paths.get(arguments[0])),
				StandardCharsets.UTF_8));

		try {
			portalStandIn.run(
				Arrays.copyOfRange(arguments, 1, arguments.length));
		}
		finally {
			portalStandIn.stop();
		}
	}

	public PortalStandIn(String json) throws Exception {
		Services.installUtilities();

		store = new Store(json);
		search = new Search(store);

		_createDatabase();

		Services.installServices(store, search);

		Map<String, Object> pushService =
			(Map<String, Object>)store.settings.get("pushService");

		push = new PushService(
			(int)pushService.get("port"),
			(List<String>)pushService.get("keys"));

		_startComponents();
	}

	/**
	 * Submits the configuration form's fields to the configuration action of
	 * the portlet, for the site and its administrator, and returns the stored
	 * preferences.
	 */
	public Map<String, String[]> configure(
			long groupId, Map<String, String[]> parameters)
		throws Exception {

		Group group = GroupLocalServiceUtil.fetchGroup(groupId);

		User user = UserLocalServiceUtil.getRoleUsers(
			RoleLocalServiceUtil.getRole(
				group.getCompanyId(), "Administrator"
			).getRoleId()
		).get(
			0
		);

		String portletName = _configurationActions.keySet(
		).iterator(
		).next();

		Map<String, Object> properties = _portlets.get(portletName);

		Layout layout = store.find(Layout.class, "Layout", "groupId", groupId);

		Object[] preferencesIds = {
			group.getCompanyId(), 0L, PortletKeys.PREFS_OWNER_TYPE_LAYOUT,
			layout.getPlid(), portletName
		};

		if (Objects.equals(
				properties.get("com.liferay.portlet.preferences-owned-by-group"),
				"true") &&
			Objects.equals(
				properties.get(
					"com.liferay.portlet.preferences-unique-per-layout"),
				"false")) {

			preferencesIds = new Object[] {
				group.getCompanyId(), groupId,
				PortletKeys.PREFS_OWNER_TYPE_GROUP, 0L, portletName
			};
		}

		ThemeDisplay themeDisplay = new ThemeDisplay();

		themeDisplay.setCompany(
			CompanyLocalServiceUtil.fetchCompany(group.getCompanyId()));
		themeDisplay.setLayout(layout);
		themeDisplay.setPermissionChecker(
			PermissionCheckerFactoryUtil.create(user));
		themeDisplay.setScopeGroupId(groupId);
		themeDisplay.setSiteGroupId(groupId);
		themeDisplay.setUser(user);

		Map<String, Object> attributes = new HashMap<>();

		attributes.put(WebKeys.THEME_DISPLAY, themeDisplay);

		Map<String, Object> session = new HashMap<>();

		PortletPreferences portletPreferences = Services.preferences(
			store, preferencesIds);

		ActionRequest actionRequest = Services.proxy(
			ActionRequest.class,
			(method, arguments) -> switch (method) {
				case "getAttribute" -> attributes.get(arguments[0]);
				case "getParameter" -> parameters.containsKey(arguments[0]) ?
					parameters.get(arguments[0])[0] : null;
				case "getParameterMap" -> parameters;
				case "getParameterValues" -> parameters.get(arguments[0]);
				case "getPlid" -> layout.getPlid();
				case "getPortletName" -> portletName;
				case "getPreferences" -> portletPreferences;
				case "getSession" -> Services.proxy(
					HttpSession.class,
					(sessionMethod, sessionArguments) -> switch (sessionMethod) {
						case "getAttribute" -> session.get(sessionArguments[0]);
						case "setAttribute" -> session.put(
							(String)sessionArguments[0], sessionArguments[1]);
						default -> Services.unsupported(sessionMethod);
					});
				default -> Services.unsupported(method);
			},
			HttpServletRequest.class, LiferayPortletRequest.class);

		_configurationActions.get(
			portletName
		).processAction(
			Services.proxy(
				PortletConfig.class,
				(method, arguments) -> switch (method) {
					case "getPortletName" -> portletName;
					default -> Services.unsupported(method);
				}),
			actionRequest,
			Services.proxy(
				ActionResponse.class,
				(method, arguments) -> Services.unsupported(method))
		);

		return Services.preferences(
			store, preferencesIds
		).getMap();
	}

	public Map<String, String> index() throws Exception {
		Map<String, String> notificationDates = new LinkedHashMap<>();

		for (JournalArticle article :
				store.models(JournalArticle.class, "JournalArticle")) {

			notificationDates.put(
				"JournalArticle " + article.getArticleId() + " version " +
					article.getVersion(),
				search.indexArticle(
					article
				).get(
					"notificationDate"
				));
		}

		for (CalendarBooking booking :
				store.models(CalendarBooking.class, "CalendarBooking")) {

			notificationDates.put(
				"CalendarBooking " + booking.getCalendarBookingId(),
				search.indexBooking(
					booking
				).get(
					"notificationDate"
				));
		}

		return notificationDates;
	}

	public List<Map<String, Object>> notifications() throws Exception {
		List<Map<String, Object>> notifications = new ArrayList<>();

		try (Connection connection = InfrastructureUtil.getDataSource(
			).getConnection();
			Statement statement = connection.createStatement();
			ResultSet resultSet = statement.executeQuery(
				"select notificationId, className, classPK, " +
					"notificationDate, status, statusMessage, config, " +
						"payload from Notification order by notificationId")) {

			while (resultSet.next()) {
				Map<String, Object> notification = new LinkedHashMap<>();

				for (int i = 1; i <= 8; i++) {
					Object value = resultSet.getObject(i);

					notification.put(
						resultSet.getMetaData(
						).getColumnLabel(
							i
						).toLowerCase(),
						(value instanceof Clob) ? resultSet.getString(i) :
							value);
				}

				notifications.add(notification);
			}
		}

		return notifications;
	}

	/**
	 * The portal's check of scheduled articles: each scheduled article whose
	 * display date has come is approved outside a request.
	 */
	public List<JournalArticle> publish() throws Exception {
		List<JournalArticle> articles = new ArrayList<>();

		for (JournalArticle article :
				store.models(JournalArticle.class, "JournalArticle")) {

			if ((article.getStatus() == WorkflowConstants.STATUS_SCHEDULED) &&
				!article.getDisplayDate().after(new Date())) {

				articles.add(
					JournalArticleLocalServiceUtil.getService().updateStatus(
						article.getUserId(), article,
						WorkflowConstants.STATUS_APPROVED, null,
						new ServiceContext(), new HashMap<>()));
			}
		}

		return articles;
	}

	public void run(String... commands) throws Exception {
		for (int i = 0; i < commands.length; i++) {
			switch (commands[i]) {
				case "configure" -> {
					long groupId = Long.parseLong(commands[++i]);
					Map<String, String[]> parameters = new LinkedHashMap<>();

					while (((i + 1) < commands.length) &&
						   commands[i + 1].contains("=")) {

						String[] parameter = commands[++i].split("=", 2);

						parameters.put(
							parameter[0],
							ArrayUtil.append(
								parameters.getOrDefault(
									parameter[0], new String[0]),
								parameter[1]));
					}

					configure(
						groupId, parameters
					).forEach(
						(name, values) -> System.out.println(
							"configure: " + name + "=" +
								String.join(",", values))
					);
				}
				case "index" -> index().forEach(
					(name, notificationDate) -> System.out.println(
						"index: " + name + " notificationDate=" +
							(notificationDate.isEmpty() ? "none" :
								notificationDate)));
				case "publish" -> {
					for (JournalArticle article : publish()) {
						System.out.println(
							"publish: JournalArticle " +
								article.getArticleId() + " lastPublishDate=" +
									article.getLastPublishDate() +
										" notificationDate=" +
											search.documents.get(
												"JournalArticle_" +
													article.getId()
											).get(
												"notificationDate"
											));
					}
				}
				case "tick" -> {
					tick();

					for (Map<String, Object> notification : notifications()) {
						notification.remove("payload");
						notification.put(
							"config",
							new JSONObject(
								(String)notification.get("config")
							).toString());

						System.out.println("tick: notification " + notification);
					}
				}
				default -> throw new IllegalArgumentException(commands[i]);
			}
		}
	}

	public void stop() {
		push.stop();
	}

	/**
	 * Fires every registered listener at once with an empty Message, whereas Liferay's scheduler
	 * runs a listener only when its registered trigger fires.
	 */
	public void tick() throws Exception {
		for (MessageListener messageListener : _messageListeners) {
			messageListener.receive(new Message());
		}
	}

	public final PushService push;
	public final Search search;
	public final Store store;

	/**
	 * Creates a new in-memory HSQLDB database for each instance, made unique by nanoTime, and
	 * copies in only the CalendarData rows, where Liferay uses its configured portal database.
	 */
	private void _createDatabase() throws Exception {
		JDBCDataSource dataSource = new JDBCDataSource();

		dataSource.setUrl("jdbc:hsqldb:mem:portal" + System.nanoTime());
		dataSource.setUser("SA");

		new InfrastructureUtil().setDataSource(dataSource);

		String sql = new String(
			PortalStandIn.class.getResourceAsStream(
				"/META-INF/sql/tables.sql"
			).readAllBytes(),
			StandardCharsets.UTF_8);

		try (Connection connection = dataSource.getConnection();
			Statement statement = connection.createStatement()) {

			for (String createTable : sql.split(";")) {
				if (!createTable.isBlank()) {
					statement.execute(createTable);
				}
			}

			PreparedStatement preparedStatement = connection.prepareStatement(
				"insert into CalendarData values (?, ?, ?)");

			for (Map<String, Object> row : store.rows("CalendarData")) {
				preparedStatement.setObject(1, row.get("calendarDataId"));
				preparedStatement.setObject(2, row.get("calendarBookingId"));
				preparedStatement.setObject(3, row.get("imageUuid"));

				preparedStatement.executeUpdate();
			}
		}
	}

	private void _startComponents() throws Exception {
		Map<String, Object> services = new HashMap<>();

		services.put(
			JournalArticleLocalServiceUtil.class.getName().replace("Util", ""),
			JournalArticleLocalServiceUtil.getService());
		services.put(
			ModuleServiceLifecycle.class.getName(),
			Services.proxy(
				ModuleServiceLifecycle.class,
				(method, arguments) -> Services.unsupported(method)));
		services.put(Queries.class.getName(), search.queries());
		services.put(
			SchedulerEngineHelper.class.getName(),
			Services.proxy(
				SchedulerEngineHelper.class,
				(method, arguments) -> switch (method) {
					// register only records the listener and prints the trigger, and the schedule
					// is never used, unlike Liferay's SchedulerEngineHelper, which schedules the
					// job.
					case "register" -> {
						Trigger trigger =
							((SchedulerEntry)arguments[1]).getTrigger();

						System.out.println(
							"scheduler: registered " + trigger.getJobName() +
								" " + trigger.getWrappedTrigger());

						yield _messageListeners.add(
							(MessageListener)arguments[0]);
					}
					default -> Services.unsupported(method);
				}));
		services.put(
			SearchRequestBuilderFactory.class.getName(),
			search.searchRequestBuilderFactory());
		services.put(Searcher.class.getName(), search.searcher());
		services.put(
			TriggerFactory.class.getName(),
			Services.proxy(
				TriggerFactory.class,
				(method, arguments) -> {
					Map<String, Object> trigger = new HashMap<>();

					trigger.put("jobName", arguments[0]);
					trigger.put("groupName", arguments[1]);
					trigger.put("startDate", arguments[2]);
					trigger.put("endDate", arguments[3]);
					trigger.put("wrappedTrigger", arguments[4]);

					return store.model(Trigger.class, trigger);
				}));

		List<Element> descriptors = new ArrayList<>();
		Map<Element, Object> components = new HashMap<>();

		File[] files = new File("target/classes/OSGI-INF").listFiles();

		Arrays.sort(files);

		for (File file : files) {
			Element descriptor = DocumentBuilderFactory.newInstance(
			).newDocumentBuilder(
			).parse(
				file
			).getDocumentElement();

			Object component = Class.forName(
				_attribute(descriptor, "implementation", "class")
			).getConstructor(
			).newInstance();

			descriptors.add(descriptor);
			components.put(descriptor, component);

			for (String service : _attributes(descriptor, "provide", "interface")) {
				services.put(service, component);
			}
		}

		for (Element descriptor : descriptors) {
			Object component = components.get(descriptor);
			NodeList references = descriptor.getElementsByTagName("reference");

			for (int i = 0; i < references.getLength(); i++) {
				Element reference = (Element)references.item(i);

				Class<?> type = Class.forName(reference.getAttribute("interface"));

				// A reference with no registered service gets a proxy that passes every call to
				// Services.unsupported. OSGi DS would instead leave a mandatory reference
				// unsatisfied and not activate the component.
				Object service = services.computeIfAbsent(
					type.getName(),
					name -> Services.proxy(
						type, (method, arguments) -> Services.unsupported(method)));

				if (reference.hasAttribute("field")) {
					Field field = component.getClass().getDeclaredField(
						reference.getAttribute("field"));

					field.setAccessible(true);
					field.set(component, service);
				}
				else {
					Method method = component.getClass().getDeclaredMethod(
						reference.getAttribute("bind"), type);

					method.setAccessible(true);
					method.invoke(component, service);

					if (component instanceof ServiceWrapper) {
						Field field = Class.forName(
							type.getName() + "Util"
						).getDeclaredField(
							"_service"
						);

						field.setAccessible(true);
						field.set(null, component);
					}
				}
			}

			Map<String, Object> properties = new HashMap<>();
			NodeList propertyElements = descriptor.getElementsByTagName(
				"property");

			for (int i = 0; i < propertyElements.getLength(); i++) {
				Element property = (Element)propertyElements.item(i);

				properties.put(
					property.getAttribute("name"),
					property.hasAttribute("value") ?
						property.getAttribute("value") :
							property.getTextContent().trim());
			}

			if (component instanceof IndexerPostProcessor) {
				search.postProcessors.computeIfAbsent(
					(String)properties.get("indexer.class.name"),
					name -> new ArrayList<>()
				).add(
					(IndexerPostProcessor)component
				);
			}
			else if (component instanceof ConfigurationAction) {
				_configurationActions.put(
					(String)properties.get("javax.portlet.name"),
					(ConfigurationAction)component);
			}
			else if (component instanceof javax.portlet.Portlet) {
				_portlets.put(
					(String)properties.get("javax.portlet.name"), properties);
			}

			if (descriptor.hasAttribute("activate")) {
				for (Method method : component.getClass().getDeclaredMethods()) {
					if (method.getName().equals(
							descriptor.getAttribute("activate"))) {

						method.setAccessible(true);

						// Passes the properties map as the first argument and null for any further
						// parameters, whatever their types, to every method with the activate
						// name. DS instead matches activate parameters by type.
						method.invoke(
							component,
							Arrays.copyOf(
								new Object[] {properties},
								method.getParameterCount()));
					}
				}
			}
		}
	}

	private String _attribute(Element element, String tagName, String name) {
		return _attributes(
			element, tagName, name
		).get(
			0
		);
	}

	private List<String> _attributes(
		Element element, String tagName, String name) {

		List<String> attributes = new ArrayList<>();
		NodeList nodeList = element.getElementsByTagName(tagName);

		for (int i = 0; i < nodeList.getLength(); i++) {
			attributes.add(((Element)nodeList.item(i)).getAttribute(name));
		}

		return attributes;
	}

	private final Map<String, ConfigurationAction> _configurationActions =
		new HashMap<>();
	private final List<MessageListener> _messageListeners = new ArrayList<>();
	private final Map<String, Map<String, Object>> _portlets = new HashMap<>();

}
