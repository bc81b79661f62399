// Stand-in for the platform class kd.bos.entity.filter.ControlFilters: the values chosen in a list's filter panel, by field path.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ControlFilters {
    private final Map<String, List<Object>> filters = new LinkedHashMap<>();

    /** The values chosen for a field path such as "org.id"; empty when none. */
    public List<Object> getFilter(String key) {
        return filters.getOrDefault(key, new ArrayList<>());
    }

    public void setFilter(String key, List<Object> values) {
        filters.put(key, new ArrayList<>(values));
    }

    public Map<String, List<Object>> getFilters() {
        return filters;
    }
}
