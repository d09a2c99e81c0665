/*
 * Serves each model interface as a Proxy over a row map parsed from JSON and kept in memory, so
 * lookups search only those maps and setters write only into them, where the portal's persistence
 * reads and writes its database.
 */
package as.asac.asset.notifications.standin;

import com.liferay.portal.kernel.util.DateFormatFactoryUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;

import java.beans.Introspector;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;

import java.text.ParseException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.json.JSONObject;

/**
 * Stand-in of the portal's database tables: the rows of a JSON data file, by
 * table name, and one java.lang.reflect.Proxy over a row's map that serves
 * any model interface. A date is yyyyMMddHHmmss or minutes from now ("+5").
 */
public class Store {

	public Store(String json) {
		Map<String, Object> root = new JSONObject(json).toMap();

		for (Map.Entry<String, Object> entry : root.entrySet()) {
			if (entry.getValue() instanceof List) {
				List<Map<String, Object>> rows = new ArrayList<>();

				for (Object row : (List<?>)entry.getValue()) {
					rows.add(_dates((Map<String, Object>)row));
				}

				tables.put(entry.getKey(), rows);
			}
			else {
				settings.put(entry.getKey(), entry.getValue());
			}
		}
	}

	public <T> T find(Class<T> type, String table, Object... keyValues) {
		List<T> models = models(type, table, keyValues);

		return models.isEmpty() ? null : models.get(0);
	}

	public <T> List<T> models(Class<T> type, String table, Object... keyValues) {
		return rows(
			table, keyValues
		).stream(
		).map(
			row -> model(type, new HashMap<>(row))
		).collect(
			Collectors.toList()
		);
	}

	public <T> T model(Class<T> type, Map<String, Object> row) {
		return type.cast(
			Proxy.newProxyInstance(
				type.getClassLoader(), new Class<?>[] {type},
				new ModelHandler(row)));
	}

	public List<Map<String, Object>> rows(String table, Object... keyValues) {
		List<Map<String, Object>> rows = new ArrayList<>();

		for (Map<String, Object> row :
				tables.computeIfAbsent(table, key -> new ArrayList<>())) {

			boolean matches = true;

			for (int i = 0; i < keyValues.length; i += 2) {
				matches &= Objects.equals(
					String.valueOf(row.get(keyValues[i])),
					String.valueOf(keyValues[i + 1]));
			}

			if (matches) {
				rows.add(row);
			}
		}

		return rows;
	}

	public static Map<String, Object> row(Object model) {
		return ((ModelHandler)Proxy.getInvocationHandler(model))._row;
	}

	public static Date toDate(Object value) {
		String string = String.valueOf(value);

		if (string.matches("[+-]\\d+")) {
			return new Date(
				System.currentTimeMillis() +
					Long.parseLong(string.replace("+", "")) * 60000);
		}

		try {
			return DateFormatFactoryUtil.getSimpleDateFormat(
				"yyyyMMddHHmmss"
			).parse(
				string
			);
		}
		catch (ParseException parseException) {
			throw new IllegalArgumentException(parseException);
		}
	}

	public final Map<String, Object> settings = new HashMap<>();
	public final Map<String, List<Map<String, Object>>> tables =
		new HashMap<>();

	private Map<String, Object> _dates(Map<String, Object> row) {
		row.replaceAll(
			(key, value) ->
				((value instanceof String) &&
				 ((String)value).matches("[+-]\\d+|\\d{14}")) ? toDate(value) :
					value);

		return row;
	}

	private Object _convert(Object value, Method method) {
		Class<?> type = method.getReturnType();

		if (value == null) {
			if (type == boolean.class) {
				return false;
			}

			return type.isPrimitive() ? _convert(0, method) : null;
		}

		if (type.isInstance(value) && !(value instanceof List)) {
			return value;
		}

		if (value instanceof Date) {
			return ((Date)value).getTime();
		}

		String string = String.valueOf(value);

		if ((type == boolean.class) || (type == Boolean.class)) {
			return GetterUtil.getBoolean(string);
		}
		else if ((type == double.class) || (type == Double.class)) {
			return GetterUtil.getDouble(string);
		}
		else if ((type == float.class) || (type == Float.class)) {
			return GetterUtil.getFloat(string);
		}
		else if ((type == int.class) || (type == Integer.class)) {
			return GetterUtil.getInteger(string);
		}
		else if ((type == long.class) || (type == Long.class)) {
			return GetterUtil.getLong(string);
		}
		else if (type == String.class) {
			return string;
		}
		else if (type == UnicodeProperties.class) {
			UnicodeProperties unicodeProperties = new UnicodeProperties(true);

			((Map<?, ?>)value).forEach(
				(key, property) -> unicodeProperties.put(
					String.valueOf(key), String.valueOf(property)));

			return unicodeProperties;
		}
		else if (type == List.class) {
			Class<?> elementType = (Class<?>)
				((ParameterizedType)method.getGenericReturnType()).
					getActualTypeArguments()[0];

			List<Object> list = new ArrayList<>();

			for (Object element : (List<?>)value) {
				list.add(
					(element instanceof Map) ?
						model(elementType, (Map<String, Object>)element) :
							element);
			}

			return list;
		}

		throw new UnsupportedOperationException(
			method + " from " + value.getClass());
	}

	private class ModelHandler implements InvocationHandler {

		@Override
		public Object invoke(Object proxy, Method method, Object[] arguments) {
			String name = method.getName();

			if (name.equals("toString")) {
				return _row.toString();
			}
			else if (name.equals("hashCode")) {
				// Hashing and equality here go by proxy identity, so two models read from the same
				// row are not equal, whereas the portal's generated model classes compare primary
				// keys.
				return System.identityHashCode(proxy);
			}
			else if (name.equals("equals")) {
				return proxy == arguments[0];
			}

			String property = name.replaceFirst("^(get|is|set)", "");

			property = Introspector.decapitalize(property);

			if (name.startsWith("set")) {
				_row.put(property, arguments[0]);

				return null;
			}

			if (name.equals("getTypeSettingsProperty")) {
				return ((Map<?, ?>)_row.getOrDefault(
					"typeSettings", new HashMap<>())).get(arguments[0]);
			}

			Object value = _row.get(property);

			if ((value == null) && method.getReturnType().isInterface() &&
				tables.containsKey(method.getReturnType().getSimpleName())) {

				// A related model: the row of its table that has the same
				// group and layout set

				for (Map<String, Object> row :
						tables.get(method.getReturnType().getSimpleName())) {

					if (Objects.equals(row.get("groupId"), _row.get("groupId")) &&
						(!row.containsKey("privateLayout") ||
						 Objects.equals(
							 row.get("privateLayout"),
							 _row.get("privateLayout")))) {

						return model(method.getReturnType(), row);
					}
				}
			}

			return _convert(value, method);
		}

		private ModelHandler(Map<String, Object> row) {
			_row = row;
		}

		private final Map<String, Object> _row;

	}

}
