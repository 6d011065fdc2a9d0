/*
 * Front controller for the action URLs. At start-up it reads a JSON mapping file into
 * ActionMapping objects. On each request it looks up the servlet path, saves any uploaded files to
 * temporary files, builds and fills the form bean, and calls the action's execute by reflection.
 * The returned forward decides between forwarding to a view and redirecting. Temporary uploads are
 * deleted after every request, whatever its outcome.
 */
package com.calvodex.servicedesk.mvc;

import com.adventnet.iam.security.UploadedFileItem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.json.JSONObject;

/**
 * Serves the *.do paths: finds the mapping of the path in /WEB-INF/mvc-mappings.json, binds the request
 * parameters to a new form bean (kept as the request attribute "form" for the view), calls the action's execute(mapping, form, request, response) and then
 * forwards to the view, redirects, or does nothing when the action wrote the response itself.
 */
public class DispatcherServlet extends HttpServlet {

	private static final Logger LOGGER = Logger.getLogger(DispatcherServlet.class.getName());
	/**
	 * Filled only in init, which the container completes before any request arrives, and only read
	 * afterwards.
	 */
	private final Map<String, ActionMapping> mappings = new HashMap<>();
	/**
	 * Holds one action instance per class name, made on first use and shared by all concurrent
	 * requests, so an action must keep no per-request state in its fields.
	 */
	private final Map<String, Object> actions = new ConcurrentHashMap<>();

	@Override
	public void init() throws ServletException {
		try (InputStream in = getServletContext().getResourceAsStream("/WEB-INF/mvc-mappings.json")) {
			JSONObject config = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			JSONObject globals = config.getJSONObject("global-forwards");
			JSONObject actionConfig = config.getJSONObject("actions");
			for (String path : actionConfig.keySet()) {
				JSONObject entry = actionConfig.getJSONObject(path);
				Map<String, ActionForward> forwards = new HashMap<>();
				// Globals go in first so that an action's own forward with the same name replaces
				// them.
				addForwards(forwards, globals);
				addForwards(forwards, entry.optJSONObject("forwards"));
				mappings.put(path, new ActionMapping(path, entry.getString("action"), entry.optString("form", null), forwards));
			}
		} catch (IOException e) {
			throw new ServletException("The mapping file /WEB-INF/mvc-mappings.json could not be read", e);
		}
	}

	private static void addForwards(Map<String, ActionForward> forwards, JSONObject config) {
		if (config == null) {
			return;
		}
		for (String name : config.keySet()) {
			Object value = config.get(name);
			// A forward is either an object with "path" and an optional "redirect" (false when
			// absent), or a bare string taken as a path to forward to.
			if (value instanceof JSONObject) {
				JSONObject forward = (JSONObject) value;
				forwards.put(name, new ActionForward(name, forward.getString("path"), forward.optBoolean("redirect")));
			} else {
				forwards.put(name, new ActionForward(name, value.toString(), false));
			}
		}
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			dispatch(request, response);
		} finally {
			deleteUploads(request);
		}
	}

	private void dispatch(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// For an extension mapping this is the path after the context, for example
		// "/WorkOrder.do", and it must equal a key of "actions" exactly.
		String path = request.getServletPath();
		ActionMapping mapping = mappings.get(path);
		if (mapping == null) {
			sendError(response, HttpServletResponse.SC_NOT_FOUND, "No action is mapped to " + path);
			return;
		}
		ActionForward forward;
		try {
			if (request.getContentType() != null && request.getContentType().startsWith("multipart/form-data")) {
				readUploads(request);
			}
			ActionForm form = null;
			if (mapping.getFormClass() != null) {
				// Creates a new bean per request, so values never carry over between requests. The
				// class needs an accessible no-argument constructor and must extend ActionForm, or
				// the request ends in a 500.
				form = (ActionForm) Class.forName(mapping.getFormClass()).getDeclaredConstructor().newInstance();
				// Runs before binding, so submitted values overwrite the defaults that reset puts
				// back, not the other way round.
				form.reset(mapping, request);
				bind(form, request);
				request.setAttribute("form", form);
			}
			// computeIfAbsent stores nothing when newAction throws, so a class that fails is tried
			// again on the next request.
			Object action = actions.computeIfAbsent(mapping.getActionClass(), DispatcherServlet::newAction);
			// The action needs a public execute with exactly these four parameter types; any other
			// signature gives NoSuchMethodException and a 500.
			Method execute = action.getClass().getMethod("execute", ActionMapping.class, ActionForm.class,
					HttpServletRequest.class, HttpServletResponse.class);
			forward = (ActionForward) execute.invoke(action, mapping, form, request, response);
		} catch (Exception e) {
			// Catches everything from reading uploads to the action's own exceptions (wrapped in
			// InvocationTargetException) and answers with a generic 500 text.
			LOGGER.log(Level.SEVERE, "Action of " + path + " failed", e);
			sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "The request could not be completed.");
			return;
		}
		if (forward == null || response.isCommitted()) {
			return;
		}
		if (forward.getPath() == null) {
			sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "No view for this request.");
		} else if (forward.getRedirect()) {
			String target = forward.getPath();
			// Paths starting with "/" are taken as relative to the application: context "/sd" and
			// path "/Home.do" redirect to "/sd/Home.do". Other targets, such as full URLs, go out
			// as given.
			response.sendRedirect(target.startsWith("/") ? request.getContextPath() + target : target);
		} else {
			request.getRequestDispatcher(forward.getPath()).forward(request, response);
		}
	}

	private static void deleteUploads(HttpServletRequest request) {
		Object items = request.getAttribute("MULTIPART_FORM_REQUEST");
		if (items instanceof ArrayList) {
			for (Object item : (ArrayList<?>) items) {
				File file = ((UploadedFileItem) item).getUploadedFile();
				// A false result from delete is reported only when the file still exists, so a
				// file already gone is not logged.
				if (!file.delete() && file.exists()) {
					LOGGER.log(Level.WARNING, "Temporary upload " + file + " could not be deleted");
				}
			}
		}
	}

	private static Object newAction(String className) {
		try {
			return Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			// Turns any reflection failure, such as a missing class or an inaccessible
			// constructor, into an unchecked exception so it can pass out of computeIfAbsent.
			throw new IllegalStateException("Action class " + className + " cannot be created", e);
		}
	}

	private static void sendError(HttpServletResponse response, int status, String message) throws IOException {
		response.setStatus(status);
		response.setContentType("text/plain;charset=UTF-8");
		response.getWriter().println(message);
	}

	/** The uploaded files, copied to temporary files, go on the request as MULTIPART_FORM_REQUEST. */
	private static void readUploads(HttpServletRequest request) throws IOException, ServletException {
		ArrayList<UploadedFileItem> items = new ArrayList<>();
		// The list goes on the request before any file is written, so deleteUploads finds every
		// temporary file even when a later copy fails.
		request.setAttribute("MULTIPART_FORM_REQUEST", items);
		for (Part part : request.getParts()) {
			if (part.getSubmittedFileName() == null || part.getSubmittedFileName().isEmpty()) {
				continue;
			}
			File file = File.createTempFile("upload", null);
			// The item is added before the copy starts, so a half-written file is cleaned up too.
			// getName keeps only the last path element of the client's name: "dir/a.txt" gives
			// "a.txt".
			items.add(new UploadedFileItem(part.getName(), new File(part.getSubmittedFileName()).getName(), file));
			try (InputStream in = part.getInputStream()) {
				Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/** Sets each request parameter on the form's setter of that name, converted to the setter's type. */
	private static void bind(ActionForm form, HttpServletRequest request) {
		Map<String, Method> setters = new HashMap<>();
		for (Method method : form.getClass().getMethods()) {
			// Any public one-argument set method counts, keyed by the lowercased rest of its name.
			// For overloads, the first one returned by getMethods wins.
			if (method.getName().startsWith("set") && method.getParameterCount() == 1) {
				setters.putIfAbsent(method.getName().substring(3).toLowerCase(), method);
			}
		}
		for (Iterator<String> names = request.getParameterNames().asIterator(); names.hasNext();) {
			String name = names.next();
			Method setter = setters.get(name.toLowerCase());
			if (setter == null) {
				continue;
			}
			try {
				Object value = convert(setter.getParameterTypes()[0], request.getParameterValues(name));
				// A null result, meaning blank text for a non-string type, skips the setter, so
				// the field keeps the value reset left.
				if (value != null) {
					setter.invoke(form, value);
				}
			} catch (ReflectiveOperationException | IllegalArgumentException e) {
				// A bad value is logged at FINE and ignored: "abc" for a long throws
				// NumberFormatException, an IllegalArgumentException, and the field keeps its
				// value.
				LOGGER.log(Level.FINE, "Parameter " + name + " left unbound", e);
			}
		}
	}

	private static Object convert(Class<?> type, String[] values) {
		// Array setters receive every value of the parameter, each converted on its own:
		// requestIds=5&requestIds=7 gives Long[] {5, 7}.
		if (type.isArray()) {
			Class<?> component = type.getComponentType();
			Object array = java.lang.reflect.Array.newInstance(component, values.length);
			for (int i = 0; i < values.length; i++) {
				// A blank element converts to null. For a primitive component type, Array.set
				// rejects null with IllegalArgumentException, and the whole parameter stays
				// unbound.
				java.lang.reflect.Array.set(array, i, convert(component, values[i]));
			}
			return array;
		}
		// A scalar setter takes only the first value when a parameter repeats.
		return convert(type, values[0]);
	}

	private static Object convert(Class<?> type, String value) {
		if (type == String.class || type == Object.class) {
			return value;
		}
		if (value == null || value.trim().isEmpty()) {
			return null;
		}
		value = value.trim();
		if (type == Long.class || type == long.class) {
			return Long.valueOf(value);
		}
		if (type == Integer.class || type == int.class) {
			return Integer.valueOf(value);
		}
		if (type == Double.class || type == double.class) {
			return Double.valueOf(value);
		}
		if (type == Boolean.class || type == boolean.class) {
			// "on" (a checkbox's value) or "true" in any case gives true; anything else, such as
			// "yes" or "1", gives false.
			return Boolean.valueOf("on".equalsIgnoreCase(value) || Boolean.parseBoolean(value));
		}
		throw new IllegalArgumentException("No conversion to " + type.getName());
	}
}
