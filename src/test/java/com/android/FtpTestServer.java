/*
 * The constructor creates the traspaso and apk folders and writes one user with write permission
 * into a properties file beside the root. It then starts listening at once. Tests add files with
 * put and must call stop, so that the next server can bind the same port.
 */
package com.android;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * A real FTP server (Apache FtpServer) on port 21 of this machine, the port the app uses, with
 * the account pvm/pvm of the tests' cloud configuration and the test's own files.
 */
public class FtpTestServer {

    private final FtpServer server;
    public final File root;

    public FtpTestServer(File root) throws Exception {
        this.root = root;
        // The folders the app reads from or writes to; the cloud configuration's import folder is
        // /traspaso.
        new File(root, "traspaso").mkdirs();
        new File(root, "apk").mkdirs();
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(21);
        factory.addListener("default", listener.createListener());
        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        // Kept outside root, so the user file never shows in the FTP listing; root therefore needs
        // a parent folder.
        File usersFile = new File(root.getParentFile(), "ftp-users.properties");
        usersFile.createNewFile();
        users.setFile(usersFile);
        UserManager userManager = users.createUserManager();
        BaseUser user = new BaseUser();
        user.setName("pvm");
        user.setPassword("pvm");
        user.setHomeDirectory(root.getAbsolutePath());
        // WritePermission lets the app upload files, not only download them.
        user.setAuthorities(List.<Authority>of(new WritePermission()));
        userManager.save(user);
        factory.setUserManager(userManager);
        server = factory.createServer();
        server.start();
    }

    public void put(String path, String content) throws Exception {
        // path is relative to root, such as "traspaso/traspaso.txt", and its folder must exist.
        // The text is written in ISO-8859-1, one byte per character.
        Files.write(new File(root, path).toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
    }

    public void stop() {
        server.stop();
    }
}
