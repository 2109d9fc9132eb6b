/*
 * Routing of the backend stand-in (see Backend): with -Djava.protocol.handler.pkgs=example.backend,
 * every https URL the app opens on an *.example host goes to the stand-in at the address that
 * Backend.start() sets. Any other host is refused, since nothing here may reach the network.
 */
package example.backend.https;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;

public class Handler extends URLStreamHandler {

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        String address = System.getProperty("backend.address");
        if (address == null || !url.getHost().endsWith(".example"))
            throw new UnknownHostException(url.getHost() + ": no network here");
        return new URL("http://" + address + url.getFile()).openConnection();
    }
}
