/*
 * Each *LocalServiceUtil gets, by reflection into its _service field, a proxy that answers only
 * the listed methods from Store rows and throws UnsupportedOperationException for any other, where
 * the portal's services answer all of theirs.
 */
package as.asac.asset.notifications.standin;

import com.liferay.asset.kernel.model.AssetEntry;
import com.liferay.asset.kernel.service.AssetEntryLocalService;
import com.liferay.asset.kernel.service.AssetEntryLocalServiceUtil;
import com.liferay.calendar.model.Calendar;
import com.liferay.calendar.model.CalendarBooking;
import com.liferay.calendar.service.CalendarBookingLocalService;
import com.liferay.calendar.service.CalendarBookingLocalServiceUtil;
import com.liferay.calendar.service.CalendarLocalService;
import com.liferay.calendar.service.CalendarLocalServiceUtil;
import com.liferay.document.library.kernel.service.DLAppLocalService;
import com.liferay.document.library.kernel.service.DLAppLocalServiceUtil;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalService;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalServiceUtil;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalService;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.journal.service.JournalContentSearchLocalService;
import com.liferay.journal.service.JournalContentSearchLocalServiceUtil;
import com.liferay.portal.json.JSONArrayImpl;
import com.liferay.portal.json.JSONObjectImpl;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.json.JSONFactory;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.model.ClassName;
import com.liferay.portal.kernel.model.Company;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.LayoutSet;
import com.liferay.portal.kernel.model.Role;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.portlet.LiferayPortletRequest;
import com.liferay.portal.kernel.repository.model.FileEntry;
import com.liferay.portal.kernel.security.permission.PermissionChecker;
import com.liferay.portal.kernel.security.permission.PermissionCheckerFactory;
import com.liferay.portal.kernel.service.ClassNameLocalService;
import com.liferay.portal.kernel.service.ClassNameLocalServiceUtil;
import com.liferay.portal.kernel.service.CompanyLocalService;
import com.liferay.portal.kernel.service.CompanyLocalServiceUtil;
import com.liferay.portal.kernel.service.GroupLocalService;
import com.liferay.portal.kernel.service.GroupLocalServiceUtil;
import com.liferay.portal.kernel.service.LayoutLocalService;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.service.LayoutSetLocalService;
import com.liferay.portal.kernel.service.LayoutSetLocalServiceUtil;
import com.liferay.portal.kernel.service.PortletPreferencesLocalService;
import com.liferay.portal.kernel.service.PortletPreferencesLocalServiceUtil;
import com.liferay.portal.kernel.service.RoleLocalService;
import com.liferay.portal.kernel.service.RoleLocalServiceUtil;
import com.liferay.portal.kernel.service.UserLocalService;
import com.liferay.portal.kernel.service.UserLocalServiceUtil;
import com.liferay.portal.kernel.service.permission.PortletPermission;
import com.liferay.portal.kernel.service.permission.PortletPermissionUtil;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.CalendarFactoryUtil;
import com.liferay.portal.kernel.util.DateFormatFactoryUtil;
import com.liferay.portal.kernel.util.FriendlyURLNormalizer;
import com.liferay.portal.kernel.util.FriendlyURLNormalizerUtil;
import com.liferay.portal.kernel.util.HtmlUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.Portal;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.Props;
import com.liferay.portal.kernel.util.PropsUtil;
import com.liferay.portal.util.CalendarFactoryImpl;
import com.liferay.portal.util.DateFormatFactoryImpl;
import com.liferay.portal.util.HtmlImpl;
import com.liferay.registry.BasicRegistryImpl;
import com.liferay.registry.RegistryUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.portlet.PortletPreferences;

/**
 * Stand-in of the portal's services: each service that the module reaches
 * through a *LocalServiceUtil, with the called members only, over the rows of
 * a Store, set into the Util's _service field as the portal does. The portal
 * utilities get served implementations where they start outside the portal,
 * and small stand-ins for their called members elsewhere.
 */
public class Services {

	public interface Handler {

		public Object call(String method, Object[] arguments) throws Exception;

	}

	public static <S> S proxy(
		Class<S> type, Handler handler, Class<?>... moreTypes) {

		return type.cast(
			Proxy.newProxyInstance(
				type.getClassLoader(), ArrayUtil.append(moreTypes, type),
				(proxy, method, arguments) -> {
					// Only toString is answered directly; equals and hashCode go to the handler
					// like any call, so on most of these proxies they throw, unlike ordinary
					// objects.
					if (method.getName().equals("toString")) {
						return type.getSimpleName() + " stand-in";
					}

					return handler.call(
						method.getName(),
						(arguments == null) ? new Object[0] : arguments);
				}));
	}

	public static Object unsupported(String method) {
		throw new UnsupportedOperationException(method);
	}

	/**
	 * The portal utilities, set once for the process.
	 */
	public static synchronized void installUtilities() {
		if (_installed) {
			return;
		}

		_installed = true;

		RegistryUtil.setRegistry(new BasicRegistryImpl());

		new CalendarFactoryUtil().setCalendarFactory(new CalendarFactoryImpl());
		new DateFormatFactoryUtil().setDateFormatFactory(
			new DateFormatFactoryImpl());
		new HtmlUtil().setHtml(new HtmlImpl());

		new JSONFactoryUtil().setJSONFactory(
			proxy(
				JSONFactory.class,
				(method, arguments) -> switch (method) {
					case "createJSONArray" -> (arguments.length == 0) ?
						new JSONArrayImpl() :
							new JSONArrayImpl((String)arguments[0]);
					case "createJSONObject" -> (arguments.length == 0) ?
						new JSONObjectImpl() :
							new JSONObjectImpl((String)arguments[0]);
					default -> unsupported(method);
				}));

		new FriendlyURLNormalizerUtil().setFriendlyURLNormalizer(
			proxy(
				FriendlyURLNormalizer.class,
				(method, arguments) -> switch (method) {
					// Only lowercases and turns each run of characters other than a-z and 0-9 into
					// one hyphen, so "Café Menu" gives "caf-menu"; the portal's normalizer turns
					// accented letters into their plain forms.
					case "normalize" -> ((String)arguments[0]).toLowerCase(
					).replaceAll(
						"[^a-z0-9]+", "-"
					).replaceAll(
						"^-|-$", ""
					);
					default -> unsupported(method);
				}));

		// The portal properties that the kernel classes read, as the portal
		// sets them by default

		Map<String, String> props = Map.of(
			"index.date.format.pattern", "yyyyMMddHHmmss",
			"index.sortable.text.fields.truncated.length", "255");

		PropsUtil.setProps(
			proxy(
				Props.class,
				(method, arguments) -> switch (method) {
					// Keys other than these two give null and getArray always gives an empty
					// array, where the portal reads its full properties.
					case "get" -> props.get(arguments[0]);
					case "getArray" -> new String[0];
					default -> unsupported(method);
				}));

		new PortalUtil().setPortal(
			proxy(
				Portal.class,
				(method, arguments) -> switch (method) {
					// These return the argument itself, so a request passed in must already be of
					// the type the caller wants, and escapeRedirect never rejects a redirect as
					// the portal's may.
					case "escapeRedirect", "getHttpServletRequest",
						 "getLiferayPortletRequest",
						 "getOriginalServletRequest" -> arguments[0];
					case "getPathFriendlyURLPrivateGroup" -> "/group";
					case "getPathFriendlyURLPublic" -> "/web";
					case "getPortletId" -> ((LiferayPortletRequest)arguments[0]).
						getPortletName();
					case "getSiteDefaultLocale" -> LocaleUtil.getDefault();
					default -> unsupported(method);
				}));

		// The site administrator configures: the permission is granted

		new PortletPermissionUtil().setPortletPermission(
			proxy(
				PortletPermission.class,
				(method, arguments) -> switch (method) {
					// check always passes here; the portal's check throws when the permission is
					// lacking.
					case "check" -> null;
					default -> unsupported(method);
				}));

		// Every PermissionChecker method throws UnsupportedOperationException here.
		RegistryUtil.getRegistry(
		).registerService(
			PermissionCheckerFactory.class,
			user -> proxy(
				PermissionChecker.class,
				(method, arguments) -> unsupported(method))
		);
	}

	public static void installServices(Store store, Search search)
		throws Exception {

		_service(
			CompanyLocalServiceUtil.class, CompanyLocalService.class,
			(method, arguments) -> switch (method) {
				case "getCompanies" -> store.models(Company.class, "Company");
				case "fetchCompany" -> store.find(
					Company.class, "Company", "companyId", arguments[0]);
				default -> unsupported(method);
			});
		_service(
			UserLocalServiceUtil.class, UserLocalService.class,
			(method, arguments) -> switch (method) {
				case "getDefaultUser" -> _get(
					store.find(
						User.class, "User", "companyId", arguments[0],
						"defaultUser", true),
					"default user of " + arguments[0]);
				case "getRoleUsers" -> store.models(
					User.class, "User"
				).stream(
				).filter(
					user -> String.valueOf(
						Store.row(user).get("roleIds")
					).matches(
						".*\\b" + arguments[0] + "\\b.*"
					)
				).toList();
				default -> unsupported(method);
			});
		_service(
			GroupLocalServiceUtil.class, GroupLocalService.class,
			(method, arguments) -> switch (method) {
				case "getCompanyGroups" -> store.models(
					Group.class, "Group", "companyId", arguments[0]);
				case "fetchGroup" -> store.find(
					Group.class, "Group", "groupId", arguments[0]);
				default -> unsupported(method);
			});
		_service(
			RoleLocalServiceUtil.class, RoleLocalService.class,
			(method, arguments) -> switch (method) {
				case "getRole" -> _get(
					store.find(
						Role.class, "Role", "companyId", arguments[0], "name",
						arguments[1]),
					"role " + arguments[1]);
				default -> unsupported(method);
			});
		_service(
			ClassNameLocalServiceUtil.class, ClassNameLocalService.class,
			(method, arguments) -> switch (method) {
				case "fetchClassName" -> store.find(
					ClassName.class, "ClassName", "classNameId", arguments[0]);
				// A class name with no row gives 0 here, where the portal's getClassNameId adds
				// the class name and returns its new id.
				case "getClassNameId" -> store.rows(
					"ClassName", "className", arguments[0]
				).stream(
				).mapToLong(
					row -> ((Number)row.get("classNameId")).longValue()
				).findFirst(
				).orElse(
					0
				);
				default -> unsupported(method);
			});
		_service(
			AssetEntryLocalServiceUtil.class, AssetEntryLocalService.class,
			(method, arguments) -> switch (method) {
				case "fetchEntry" -> store.find(
					AssetEntry.class, "AssetEntry", "className", arguments[0],
					"classPK", arguments[1]);
				default -> unsupported(method);
			});
		_service(
			PortletPreferencesLocalServiceUtil.class,
			PortletPreferencesLocalService.class,
			(method, arguments) -> switch (method) {
				case "fetchPreferences" -> store.rows(
					"PortletPreferences", _preferencesKeys(arguments)
				).isEmpty() ? null : preferences(store, arguments);
				default -> unsupported(method);
			});
		_service(
			JournalArticleLocalServiceUtil.class,
			JournalArticleLocalService.class,
			(method, arguments) -> switch (method) {
				case "getLatestArticle" -> _get(
					latestArticle(store, arguments[0]),
					"article " + arguments[0]);
				case "fetchLatestArticle" -> latestArticle(
					store, arguments[0]);
				// Only the status is set, copied into the stored row and reindexed; the portal's
				// updateStatus also records the status user and date.
				case "updateStatus" -> {
					JournalArticle article = (JournalArticle)arguments[1];

					article.setStatus((int)arguments[2]);

					store.rows(
						"JournalArticle", "id", article.getId()
					).forEach(
						row -> row.putAll(Store.row(article))
					);

					search.indexArticle(article);

					yield article;
				}
				default -> unsupported(method);
			});
		_service(
			JournalContentSearchLocalServiceUtil.class,
			JournalContentSearchLocalService.class,
			(method, arguments) -> switch (method) {
				case "getLayoutIds" -> store.rows(
					"JournalContentSearch", "groupId", arguments[0],
					"privateLayout", arguments[1], "articleId", arguments[2]
				).stream(
				).map(
					row -> ((Number)row.get("layoutId")).longValue()
				).toList();
				default -> unsupported(method);
			});
		_service(
			DDMStructureLocalServiceUtil.class, DDMStructureLocalService.class,
			(method, arguments) -> switch (method) {
				case "fetchStructure" -> store.find(
					DDMStructure.class, "DDMStructure", "groupId",
					arguments[0], "classNameId", arguments[1], "structureKey",
					arguments[2]);
				default -> unsupported(method);
			});
		_service(
			CalendarBookingLocalServiceUtil.class,
			CalendarBookingLocalService.class,
			(method, arguments) -> switch (method) {
				case "getCalendarBooking" -> _get(
					store.find(
						CalendarBooking.class, "CalendarBooking",
						"calendarBookingId", arguments[0]),
					"booking " + arguments[0]);
				default -> unsupported(method);
			});
		_service(
			CalendarLocalServiceUtil.class, CalendarLocalService.class,
			(method, arguments) -> switch (method) {
				case "getCalendar" -> _get(
					store.find(
						Calendar.class, "Calendar", "calendarId",
						arguments[0]),
					"calendar " + arguments[0]);
				default -> unsupported(method);
			});
		_service(
			DLAppLocalServiceUtil.class, DLAppLocalService.class,
			(method, arguments) -> switch (method) {
				case "getFileEntryByUuidAndGroupId" -> _get(
					store.find(
						FileEntry.class, "FileEntry", "uuid", arguments[0],
						"groupId", arguments[1]),
					"file entry " + arguments[0]);
				default -> unsupported(method);
			});
		_service(
			LayoutLocalServiceUtil.class, LayoutLocalService.class,
			(method, arguments) -> {
				Layout layout = switch (arguments.length) {
					case 1 -> store.find(
						Layout.class, "Layout", "plid", arguments[0]);
					default -> (arguments[0] instanceof String) ?
						store.find(
							Layout.class, "Layout", "uuid", arguments[0],
							"groupId", arguments[1], "privateLayout",
							arguments[2]) :
						store.find(
							Layout.class, "Layout", "groupId", arguments[0],
							"privateLayout", arguments[1], "layoutId",
							arguments[2]);
				};

				return switch (method) {
					case "fetchLayoutByUuidAndGroupId" -> layout;
					case "getLayout", "getLayoutByUuidAndGroupId" -> _get(
						layout, "layout " + Arrays.toString(arguments));
					default -> unsupported(method);
				};
			});
		_service(
			LayoutSetLocalServiceUtil.class, LayoutSetLocalService.class,
			(method, arguments) -> switch (method) {
				case "getLayoutSet" -> _get(
					store.find(
						LayoutSet.class, "LayoutSet", "groupId", arguments[0],
						"privateLayout", arguments[1]),
					"layout set of " + arguments[0]);
				default -> unsupported(method);
			});
	}

	public static JournalArticle latestArticle(
		Store store, Object resourcePrimKey) {

		return store.models(
			JournalArticle.class, "JournalArticle", "resourcePrimKey",
			resourcePrimKey
		).stream(
		).max(
			Comparator.comparingDouble(JournalArticle::getVersion)
		).orElse(
			null
		);
	}

	/**
	 * The preferences of the portlet for companyId, ownerId, ownerType, plid
	 * and portletId: a copy of the stored values that store() writes back.
	 */
	public static PortletPreferences preferences(
		Store store, Object... preferencesIds) {

		Map<String, String[]> values = new TreeMap<>();

		for (Map<String, Object> row :
				store.rows(
					"PortletPreferences", _preferencesKeys(preferencesIds))) {

			((Map<String, Object>)row.get("preferences")).forEach(
				(name, value) -> values.put(
					name,
					(value instanceof List) ?
						((List<?>)value).toArray(new String[0]) :
							new String[] {String.valueOf(value)}));
		}

		return proxy(
			PortletPreferences.class,
			(method, arguments) -> switch (method) {
				case "getMap" -> new TreeMap<>(values);
				case "getValue" -> (values.containsKey(arguments[0]) &&
				 (values.get(arguments[0]).length > 0)) ?
					values.get(arguments[0])[0] : arguments[1];
				case "setValue" -> values.put(
					(String)arguments[0], new String[] {(String)arguments[1]});
				case "store" -> {
					Map<String, Object> preferences = new TreeMap<>();

					values.forEach(
						(name, value) -> preferences.put(
							name,
							(value.length == 1) ? value[0] :
								Arrays.asList(value)));

					List<Map<String, Object>> rows = store.rows(
						"PortletPreferences", _preferencesKeys(preferencesIds));

					if (rows.isEmpty()) {
						Map<String, Object> row = new HashMap<>();

						for (int i = 0; i < 10; i += 2) {
							row.put(
								(String)_preferencesKeys(preferencesIds)[i],
								preferencesIds[i / 2]);
						}

						store.tables.get(
							"PortletPreferences"
						).add(
							row
						);

						rows.add(row);
					}

					rows.get(
						0
					).put(
						"preferences", preferences
					);

					yield null;
				}
				default -> unsupported(method);
			});
	}

	private static boolean _installed;

	private static Object _get(Object model, String description)
		throws PortalException {

		if (model == null) {
			throw new PortalException("No " + description);
		}

		return model;
	}

	private static Object[] _preferencesKeys(Object[] preferencesIds) {
		return new Object[] {
			"companyId", preferencesIds[0], "ownerId", preferencesIds[1],
			"ownerType", preferencesIds[2], "plid", preferencesIds[3],
			"portletId", preferencesIds[4]
		};
	}

	private static <S> void _service(
			Class<?> utilClass, Class<S> serviceClass, Handler handler)
		throws Exception {

		Field field = utilClass.getDeclaredField("_service");

		field.setAccessible(true);

		field.set(null, proxy(serviceClass, handler));
	}

}
