// Command line of the messaging-server stand-in (see StubServer): java stubserver.Main PORT [SEED_JSON]
package stubserver;

public final class Main {
	private Main() {
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		StubServer server = StubServer.start(port, args.length > 1 ? args[1] : null);
		System.out.println("stub server at " + server.getUrl() + " (set messenger.server_url to it); Ctrl-C stops it");
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		Thread.currentThread().join();
	}
}
