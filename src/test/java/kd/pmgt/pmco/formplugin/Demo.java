package kd.pmgt.pmco.formplugin;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

/** The example's demo data, loaded anew before each test; rows a test adds to it; ids of listed rows. */
final class Demo {
    private Demo() {
    }

    static void load() {
        // Reset first so rows stored by an earlier test cannot leak into this one.
        ORM.reset();
        ORM.loadDataFile(Path.of("stubs/example/demo.xml"));
    }

    static void add(String rows) {
        // The fragments are wrapped in a data root so they load like the demo file.
        ORM.loadDataFile(new ByteArrayInputStream(("<data>" + rows + "</data>").getBytes(StandardCharsets.UTF_8)));
    }

    static List<Object> ids(List<DynamicObject> rows) {
        return rows.stream().map(DynamicObject::getPkValue).toList();
    }
}
