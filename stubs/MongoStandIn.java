// Stand-in for a MongoDB server, for the README's example: no MongoDB server can be installed here.
// It is the in-memory server of de.bwaldvogel:mongo-java-server on 127.0.0.1, port 27017 unless one is given.
// It keeps its data only while it runs and has no authentication.
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoStandIn {

	public static void main(String[] args) throws InterruptedException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
		new MongoServer(new MemoryBackend()).bind("127.0.0.1", port);
		System.out.println("MongoDB stand-in listening on 127.0.0.1:" + port);
		Thread.currentThread().join();
	}
}
