import jp.co.velralio.dsdk.net.HTTP;

/**
 * Fetches a path from a web server with HTTP and prints the reply body.
 * Usage: java -cp target/classes example/Example.java HOST PORT PATH
 */
public class Example
{
	public static void main(String[] args) throws Exception
	{
		HTTP http = new HTTP();
		http.connect(args[0], Integer.parseInt(args[1]), "", "");
		http.openRequest("GET", args.length > 2 ? args[2] : "/");
		http.sendRequest();

		byte[] buffer = new byte[4096];
		int read;
		while ((read = http.readResponseBody(buffer, buffer.length)) > 0) {
			System.out.write(buffer, 0, read);
		}
		System.out.flush();
		http.disconnect();
	}
}
