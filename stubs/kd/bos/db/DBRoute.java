// Stand-in for the platform class kd.bos.db.DBRoute: names the database of an app; there is one database here.
package kd.bos.db;

public class DBRoute {
    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }
}
