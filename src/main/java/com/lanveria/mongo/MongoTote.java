/*
 * Configuration is gathered first: server and port Totes, credentials, and database and collection
 * names. It comes through setters, addMongoServer, the Tote constructor or setup(). connect() then
 * builds one MongoClient and resolves the database and collection handles. db() and collection()
 * can be called before or after connecting, since each stores its name and resolves a handle only
 * once its prerequisite exists, and connect() re-applies both. getSettings() returns the
 * configuration under the keys the Tote constructor reads. The CRUD helpers turn DBObjects or JSON
 * strings into Documents and act on the current collection handle.
 */
package com.lanveria.mongo;

import com.mongodb.DB;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.UpdateResult;
import com.mongodb.util.JSON;
import com.lanveria.Tote;

import java.util.ArrayList;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds on to a mongodb connection, with several helper methods for CRUD
 * operations on the mongodb
 */
public class MongoTote {

	private final Logger LOG = LoggerFactory.getLogger(getClass());
	/**
	 * Key prefixes for indexed entries. connect() reads serverLabel+0 and portLabel+0 for a single
	 * server, and portLabel+n for the nth of several servers.
	 */
	public static final String serverLabel = "mongoServer";
	public static final String portLabel = "mongoPort";
	private MongoClient client;
	private MongoDatabase mdb;
	private MongoCollection<Document> mCollection;
	private String collectionString = null;
	private Tote serverList;
	private Tote portList;
	private String db;
	private ArrayList<MongoCredential> credentials;

	public MongoTote() {
	}

	/**
	 * Reads the same keys that getSettings() writes, so a settings Tote can rebuild an equivalent
	 * connection.
	 */
	public MongoTote(Tote data) {
		setServerList(data.get("serverList"));
		setPortList(data.get("portList"));
		setCredentials(data.get("credentials"));
		db("" + data.get("db"));
		collection("" + data.get("collection"));
		connect();
	}

	/**
	 * Sets servers, ports and credentials only. The database and collection must be given
	 * afterwards through db() and collection().
	 */
	public static MongoTote setup(Tote data) {
		MongoTote mongo = new MongoTote();
		mongo.setServerList(data.filter(serverLabel));
		mongo.setPortList(data.filter(portLabel));
		mongo.setCredentials(getCredentials(data));
		mongo.connect();
		return mongo;
	}

	public Tote getSettings() {
		Tote o = new Tote();
		o.add("serverList", serverList).add("portList", portList).add("credentials", credentials).add("db", db)
				.add("collection", collectionString);
		return o;
	}

	public MongoTote connect() {
		return connect(serverList, portList, credentials);
	}

	public MongoTote connect(Tote servers, Tote ports, ArrayList<MongoCredential> credentials) {
		// Builds a client only when none exists. close() nulls it, so a later connect() builds a
		// new one.
		if (client == null) {
			try {
				// Null credentials are replaced by an empty list that is also stored on the
				// instance.
				if (credentials == null) {
					setCredentials(new ArrayList<>());
					credentials = this.credentials;
				}

				if (servers == null || servers.size() < 1) {
					// With no servers configured, the driver's default ServerAddress is used.
					client = new MongoClient(new ServerAddress(), credentials);
				} else {
					if (servers.size() < 2) {// single mongo server
						if (ports != null && ports.size() > 0) {
							client = new MongoClient(
									new ServerAddress(servers.get(serverLabel + 0) + "", Integer.parseInt(ports.get(portLabel + 0) + "")), credentials);

						} else {
							client = new MongoClient(servers.get(serverLabel + 0) + "");
						}

					} else {// multiple mongo servers
						ArrayList<ServerAddress> addresses = new ArrayList<>();
						ServerAddress serverAddress;
						// Pairs the nth server, in key order, with port key portLabel+n. With
						// three servers and two ports, the third server uses ServerAddress's
						// default port.
						int portCount = 0;
						for (String server : servers.keys()) {
							String address = servers.get(server) + "";
							if (ports == null || portCount >= ports.size()) {
								serverAddress = new ServerAddress(address);
							} else {
								serverAddress = new ServerAddress(address, Integer.parseInt(ports.get(portLabel + portCount) + ""));
							}
							portCount++;
							addresses.add(serverAddress);
						}
						client = new MongoClient(addresses, credentials);
					}

				}
			} catch (Exception e) {
				// On failure the client stays null, so the db() and collection() calls below
				// resolve no handles.
				LOG.error("Problem setting up mongo connection:" + e.getMessage(), e);
			}
		}
		// Re-applies the stored names so that handles resolve now that a client may exist.
		db(db);
		collection(collectionString);
		return this;
	}

	public static ArrayList<MongoCredential> getCredentials(Tote data) {
		ArrayList<MongoCredential> credentials = new ArrayList<>();
		String username, pw, db;
		Tote usernames = data.filter("mongoUsername");
		Tote passwords = data.filter("mongoPassword");
		Tote databases = data.filter("mongoDB");
		// Pairs entries by index and stops at the shortest list. For example, two usernames, two
		// passwords and one database give one credential.
		for (int i = 0; i < usernames.size() && i < passwords.size() && i < databases.size(); i++) {
			username = usernames.get("mongoUsername" + i) + "";
			pw = passwords.get("mongoPassword" + i) + "";
			db = databases.get("mongoDB" + i) + "";
			credentials.add(buildCredential(username, db, pw));
		}
		return credentials;
	}

	private static MongoCredential buildCredential(String username, String db, String pw) {
		// These placeholder values become an empty password.
		if (pw.equals("null") || pw.equals("_null") || pw.equals("_empty")) {
			pw = "";
		}
		return MongoCredential.createCredential(username, db, pw.toCharArray());
	}

	public MongoTote setCredentials(ArrayList<MongoCredential> credentials) {
		this.credentials = credentials;
		return this;
	}

	public MongoTote addCredentials(String username, String password, String db) {
		// A credential is added only when both a username and a database are given.
		if (username != null && db != null) {
			if (credentials == null) {
				credentials = new ArrayList<>();
			}
			credentials.add(buildCredential(username, db, password));
		}
		return this;
	}

	public MongoTote setClient(MongoClient client) {
		this.client = client;
		return this;
	}

	public MongoTote addMongoServer(String serverList) {
		if (serverList != null) {
			// Each comma-separated entry reads as host:port:user:password:db, with the port
			// defaulting to 27017. So "h1:27018,h2" adds h1 on port 27018 and h2 on port 27017.
			String[] list = serverList.split(",");
			String[] server;
			for (String sp : list) {
				server = sp.split(":");
				addMongoServer(server[0], Integer.parseInt(server.length > 1 ? server[1] : "27017"), server.length > 2 ? server[2] : null,
						server.length > 3 ? server[3] : null, server.length > 4 ? server[4] : null);
			}
		}
		return this;
	}

	public MongoTote addMongoServer(String url, int port) {
		return addMongoServer(url, port, null, null, null);
	}

	public MongoTote setServerList(Tote serverList) {
		this.serverList = serverList;
		return this;
	}

	public MongoTote setPortList(Tote portList) {
		this.portList = portList;
		return this;
	}

	public MongoTote addMongoServer(String url, int port, String username, String password, String db) {
		if (serverList == null) {
			serverList = new Tote();
			portList = new Tote();
		}
		serverList.add(serverLabel + "*#", url);
		portList.add(portLabel + "*#", port);
		addCredentials(username, password, db);
		return this;
	}

	public MongoTote db(String dbName) {
		db = dbName;
		// The database handle resolves only when connected and the name is non-empty. The
		// collection handle is then refreshed if a collection name is set.
		if (client != null && db != null && !db.isEmpty()) {
			mdb = client.getDatabase(dbName);
			if (collectionString != null) {
				mCollection = mdb.getCollection(collectionString);
			}
		}
		return this;
	}

	/**
	 * use getDataBase() instead
	 */
	@Deprecated
	public DB getDB() {
		return client.getDB(db);
	}

	public MongoDatabase getDataBase() {
		return client.getDatabase(db);
	}

	public MongoTote collection(String collection) {
		collectionString = collection;
		// The handle resolves only after db() has produced a database handle. Otherwise only the
		// name is kept.
		if (mdb != null && collectionString != null && !collectionString.isEmpty()) {
			mCollection = mdb.getCollection(collectionString);
		}
		return this;
	}

	/**
	 * Lazily resolves the collection from the database handle and reports whether a handle exists.
	 */
	public boolean getMCollection() {
		if (mCollection == null) {
			mCollection = mdb.getCollection(collectionString);
		}
		if (mCollection == null) {
			return false;
		}
		return true;
	}

	public String getCollection() {
		return collectionString;
	}

	public boolean insert(DBObject dbObject) {
		return insert(new Document(dbObject.toMap()));
	}

	public boolean insert(Document document) {
		boolean result = true;
		try {
			mCollection.insertOne(document);
		} catch (Exception e) {
			LOG.error("Failed inserting into mongo.", e);
			result = false;
		}
		return result;

	}

	public FindIterable<Document> find(String search) {
		DBObject dbo = null;
		// Both null and the string "null" mean no filter, so every document in the collection is
		// returned.
		if (search != null && !search.equals("null")) {
			dbo = (DBObject) JSON.parse(search);
		}
		return find(dbo);
	}

	public FindIterable<Document> find(DBObject dbObject) {
		return find(dbObject != null ? new Document(dbObject.toMap()) : null);
	}

	public FindIterable<Document> find(Document document) {
		FindIterable<Document> result;
		if (document == null) {
			result = mCollection.find();
			LOG.debug("getting all documents in the collection");
		} else {
			result = mCollection.find(document);
		}
		return result;
	}

	public DeleteResult removeAll() {
		// When no collection handle exists, it returns an unacknowledged result instead of
		// deleting anything.
		return mCollection != null ? mCollection.deleteMany(new Document()) : DeleteResult.unacknowledged();
	}

	public UpdateResult update(String search, String updates) {
		DBObject dboSearch = null, dboUpdates = null;
		// As in find, the string "null" is treated the same as an absent value.
		if (search != null && !search.equals("null")) {
			dboSearch = (DBObject) JSON.parse(search);
		}
		if (updates != null && !updates.equals("null")) {
			dboUpdates = (DBObject) JSON.parse(updates);
		}

		return update(dboSearch, dboUpdates);
	}

	public UpdateResult update(DBObject searchObject, DBObject dbObject) {
		return update(new Document(searchObject.toMap()), new Document(dbObject.toMap()));
	}

	public UpdateResult update(Document search, Document object) {
		// updateOne changes only the first matching document, and the update must use operators
		// such as $set or $addToSet.
		return mCollection.updateOne(search, object);
	}

	public UpdateResult replace(DBObject searchOBject, DBObject dbObject) {
		return replace(new Document(searchOBject.toMap()), new Document(dbObject.toMap()));
	}

	public UpdateResult replace(Document search, Document doc) {
		LOG.debug("trying to replace");
		// Replaces the whole first matching document with doc.
		return mCollection.replaceOne(search, doc);
	}

	public void close() {
		client.close();
		client = null;
	}
}
