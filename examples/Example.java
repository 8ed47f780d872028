import com.lanveria.Tote;
import com.lanveria.mongo.GridFS;
import com.lanveria.mongo.MongoDoc;
import com.lanveria.mongo.MongoTote;
import com.lanveria.mongo.data.MongoDataProvider;

import java.io.File;
import java.nio.file.Files;

import org.bson.Document;

/**
 * Uses the library against a MongoDB server on 127.0.0.1:27017 and prints what it reads back.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		MongoTote mongo = new MongoTote().addMongoServer("127.0.0.1:27017").connect().db("example").collection("fruit");
		// Emptying the collection first keeps documents from earlier runs out of the find and out
		// of the provider's loop.
		mongo.removeAll();
		mongo.insert(new Document("name", "plum").append("qty", 3));
		System.out.println("found: " + mongo.find("{name:'plum'}").first().toJson());

		MongoDoc doc = new MongoDoc(mongo).append("name", "pear").appendToArray("", "tags", "sweet");
		System.out.println("MongoDoc: " + doc.json());

		File file = File.createTempFile("note", ".txt");
		Files.writeString(file.toPath(), "hello from GridFS");
		GridFS gridFS = new GridFS(mongo, ".fs").saveFile(file, "note");
		System.out.println("GridFS: " + new String(gridFS.getFile("note").readAllBytes()));

		MongoDataProvider provider = new MongoDataProvider();
		provider.setOptions(new Tote().add("dataServer", "127.0.0.1").add("dataPort", "27017").add("dataDB", "example")
				.add("dataCollection", "fruit"));
		Tote data = provider.loadData();
		// Each stored document becomes one key, run_0, run_1 and so on, whose value is a Tote of
		// that document's fields.
		for (String run : data.keys()) {
			System.out.println("MongoDataProvider " + run + ": name = " + data.<Tote>get(run).get("name"));
		}
		mongo.close();
	}
}
