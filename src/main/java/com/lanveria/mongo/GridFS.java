/*
 * Stores and reads files in a MongoDB GridFS bucket over its own connection, built from the
 * settings of the MongoTote passed in. The bucket name is that client's collection name with the
 * identifier appended once. Each save or read opens a fresh legacy GridFS handle on the bucket.
 */
package com.lanveria.mongo;

import com.mongodb.gridfs.GridFSDBFile;
import com.mongodb.gridfs.GridFSInputFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class GridFS {

	MongoTote client;
	String collection;

	public GridFS(MongoTote client, String gridfsidentifier) {
		// The constructor connects from the stored settings, so this object gets its own
		// MongoClient rather than sharing the caller's, and the second connect() only re-applies
		// db and collection.
		this.client = new MongoTote(client.getSettings()).connect();
		collection(client.getCollection(), gridfsidentifier);
	}

	public GridFS collection(String collection, String gridfsidentifier) {
		this.collection = collection;
		// Adds the suffix only once. For example, "uploads" with "_fs" becomes "uploads_fs", and
		// passing "uploads_fs" again leaves it unchanged.
		if (!this.collection.endsWith(gridfsidentifier)) {
			this.collection += gridfsidentifier;
		}
		return this;
	}

	public GridFS saveFile(File localFile, String name) throws IOException {
		com.mongodb.gridfs.GridFS fs = new com.mongodb.gridfs.GridFS(client.getDB(), collection);
		// The true flag tells the driver to close the input stream once the file is persisted.
		GridFSInputFile file = fs.createFile(new FileInputStream(localFile), name, true);
		file.setFilename(name);
		file.save();
		return this;
	}

	public InputStream getFile(String name) throws IOException {
		com.mongodb.gridfs.GridFS fs = new com.mongodb.gridfs.GridFS(client.getDB(), collection);
		GridFSDBFile file = fs.findOne(name);
		return file.getInputStream();
	}

}
