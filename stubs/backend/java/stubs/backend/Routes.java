package stubs.backend;

/** Registers every area's endpoints of the backend stand-in. */
final class Routes {
    private Routes() {
    }

    static void registerAll(StubServer server) {
        FileRoutes.register(server);
    }
}
