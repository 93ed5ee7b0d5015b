package stubs.backend;

/** Registers every area's endpoints of the backend stand-in. */
final class Routes {
    private Routes() {
    }

    static void registerAll(StubServer server) {
        FileRoutes.register(server);
        MessageRoutes.register(server);
        FormRoutes.register(server);
        CartRoutes.register(server);
        OrderRoutes.register(server);
        AuthRoutes.register(server);
        AccountRoutes.register(server);
        HomeRoutes.register(server);
        MyListRoutes.register(server);
        PartnerRoutes.register(server);
        DriverRoutes.register(server);
        AdminRoutes.register(server);
        BrowseRoutes.register(server);
    }
}
