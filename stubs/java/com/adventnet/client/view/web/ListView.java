// Stand-in for the vendor list-view framework (a host feature that is not rebuilt): shows one list
// view. The hooks of a view are named in listviews.properties (<view>.preprocessor,
// <view>.controller, <view>.transformer), as the vendor's view configuration names them, and are
// called by name. The query is the page's, changed by the pre-processor (init(request, view name),
// then getModifiedSQL(query)), or the one the controller makes (fetchAndCacheSelectQuery(view
// context)). Each column the transformer lets show (checkIfColumnRendererable, once per column)
// gets each cell through renderCell, which sees the row's other values and leaves the cell's HTML
// in the rendered attribute "VALUE". Without a transformer a cell is its value as escaped text.
// The view's state parameters are kept in the session, per view.
package com.adventnet.client.view.web;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.Row;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public final class ListView {

    private static final Properties VIEWS = new Properties();

    static {
        try (InputStream in = ListView.class.getResourceAsStream("/listviews.properties")) {
            if (in != null) {
                VIEWS.load(in);
            }
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private ListView() {
    }

    /** The rows of the view, each the shown columns' cell HTML by column name, in the given order. */
    public static List<Map<String, Object>> render(HttpServletRequest request, String viewName, SelectQuery query, String... columns) throws Exception {
        HttpSession session = request.getSession();
        Map<String, Object> state = (Map<String, Object>) session.getAttribute("ListView." + viewName);
        if (state == null) {
            state = new HashMap<>();
            session.setAttribute("ListView." + viewName, state);
        }
        ViewContext viewContext = new ViewContext(request, state);
        Object controller = hook(viewName, "controller");
        if (controller != null) {
            query = (SelectQuery) call(controller, "fetchAndCacheSelectQuery", new Class<?>[] {ViewContext.class}, viewContext);
        }
        Object preProcessor = hook(viewName, "preprocessor");
        if (preProcessor != null) {
            call(preProcessor, "init", new Class<?>[] {HttpServletRequest.class, String.class}, request, viewName);
            query = (SelectQuery) call(preProcessor, "getModifiedSQL", new Class<?>[] {SelectQuery.class}, query);
        }
        Object transformer = hook(viewName, "transformer");
        List<String> shown = new ArrayList<>();
        for (String column : columns) {
            if (transformer == null || (Boolean) call(transformer, "checkIfColumnRendererable", new Class<?>[] {TransformerContext.class}, cellContext(viewContext, column))) {
                shown.add(column);
            }
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        try (DataSet ds = RelationalAPI.getInstance().executeQuery(query)) {
            while (ds.next()) {
                Map<String, Object> values = new HashMap<>();
                for (int i = ds.getColumnCount(); i >= 1; i--) {
                    values.putIfAbsent(ds.getColumnName(i), ds.getValue(i));
                }
                Map<String, Object> cells = new LinkedHashMap<>();
                for (String column : shown) {
                    if (transformer == null) {
                        cells.put(column, escape(values.get(column)));
                        continue;
                    }
                    TransformerContext cell = cellContext(viewContext, column);
                    values.forEach(cell::setAssociatedPropertyValue);
                    cell.getRenderedAttributes().put("VALUE", values.get(column));
                    call(transformer, "renderCell", new Class<?>[] {TransformerContext.class}, cell);
                    cells.put(column, cell.getRenderedAttributes().get("VALUE"));
                }
                rows.add(cells);
            }
        }
        return rows;
    }

    private static TransformerContext cellContext(ViewContext viewContext, String column) {
        TransformerContext context = new TransformerContext(viewContext);
        context.setPropertyName(column);
        Row columnConfig = new Row("ACColumnConfiguration");
        columnConfig.set("COLUMNALIAS", column);
        context.setColumnConfigRow(columnConfig);
        return context;
    }

    private static Object hook(String viewName, String kind) throws ReflectiveOperationException {
        String className = VIEWS.getProperty(viewName + "." + kind);
        return className == null ? null : Class.forName(className).getDeclaredConstructor().newInstance();
    }

    /** Calls the hook's method of that name (public or protected, declared or inherited). */
    private static Object call(Object hook, String name, Class<?>[] types, Object... args) throws Exception {
        for (Class<?> type = hook.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Method method = type.getDeclaredMethod(name, types);
                method.setAccessible(true);
                return method.invoke(hook, args);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
            }
        }
        throw new NoSuchMethodException(hook.getClass().getName() + "." + name);
    }

    private static String escape(Object value) {
        String text = value == null ? "" : value.toString();
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }
}
