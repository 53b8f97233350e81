/*
 * Cuts a list into pages for a page's template. It reads the request's "page" (from 1) and
 * "pageSize" (1 to 100, default 10) parameters; out-of-range values are brought into range.
 */
package org.obredor.atlaskerb.pagination;

import com.kantegasso.servlet.http.HttpServletRequestFacade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;

public class Paginator<T> {

    private static final int DEFAULT_PAGE_SIZE = 10;
    private static final int MAX_PAGE_SIZE = 100;

    /**
     * The model entries for the requested page: pageItems (that page's items), page, pageSize,
     * pageCount (at least 1) and totalItems.
     */
    public Map<String, Object> handlePagination(HttpServletRequestFacade req, List<T> items) {
        int pageSize = Math.max(1, Math.min(MAX_PAGE_SIZE, NumberUtils.toInt(req.getParameter("pageSize"), DEFAULT_PAGE_SIZE)));
        int pageCount = Math.max(1, (items.size() + pageSize - 1) / pageSize);
        int page = Math.max(1, Math.min(pageCount, NumberUtils.toInt(req.getParameter("page"), 1)));
        int from = (page - 1) * pageSize;
        Map<String, Object> model = new HashMap<>();
        model.put("pageItems", new ArrayList<>(items.subList(from, Math.min(items.size(), from + pageSize))));
        model.put("page", page);
        model.put("pageSize", pageSize);
        model.put("pageCount", pageCount);
        model.put("totalItems", items.size());
        return model;
    }
}
