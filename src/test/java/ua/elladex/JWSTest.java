/*
 * Tests the command-line signer ua.elladex.JWS by starting it as a separate JVM inside a fresh
 * temporary folder. Each run can write a jwsData.properties file first, then records the exit
 * status and the merged console output. One test signs with a generated RSA key and checks the
 * algorithm, payload and signature of the result. The other checks exit status 255 and the
 * messages for bad input.
 */
package ua.elladex;

import static org.junit.Assert.*;

import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import org.bouncycastle.openssl.PEMWriter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JWSTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String output;

	/**
	 * Because the child's working directory is the temp root, relative paths such as "out.json"
	 * resolve there. A null properties argument writes no file. Output is kept in the field for
	 * later assertions.
	 */
	private int run(String properties, String... args) throws Exception {
		File dir = tmp.getRoot(), log = new File(dir, "log");
		if (properties != null) Files.write(new File(dir, "jwsData.properties").toPath(), properties.getBytes());
		String[] command = {System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "ua.elladex.JWS"};
		String[] all = new String[command.length + args.length];
		System.arraycopy(command, 0, all, 0, command.length);
		System.arraycopy(args, 0, all, command.length, args.length);
		// Sending output to a file lets waitFor finish without the child blocking on a full pipe.
		int status = new ProcessBuilder(all).directory(dir).redirectErrorStream(true).redirectOutput(log).start().waitFor();
		output = new String(Files.readAllBytes(log.toPath()));
		return status;
	}

	@Test
	public void signsWithTheChosenAlgorithm() throws Exception {
		KeyPair keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		File key = tmp.newFile("key.pem");
		try (PEMWriter writer = new PEMWriter(new FileWriter(key))) {
			writer.writeObject(keyPair);
		}
		// Each row gives a properties line and the algorithm the test expects. For example,
		// "rs384" gives RS384, and "HS256" or no header gives RS256.
		String[][] cases = {{"", "RS256"}, {"header=rs384", "RS384"}, {"header=RS512", "RS512"}, {"header=HS256", "RS256"}};
		for (String[] c : cases) {
			assertEquals(0, run("payload={\"sub\":\"me\"}\n" + c[0], key.getPath(), "out.json"));
			String json = new String(Files.readAllBytes(new File(tmp.getRoot(), "out.json").toPath()));
			// Rewrites the JSON {"header":"h","payload":"p","signature":"s"} into the compact form
			// h.p.s so JWSObject.parse can read it.
			JWSObject jws = JWSObject.parse(json.replaceAll("(?s)\\{\\s*\"header\":\"(.*)\",\\s*\"payload\":\"(.*)\",\\s*\"signature\":\"(.*)\"\\s*}", "$1.$2.$3"));
			assertEquals(c[1], jws.getHeader().getAlgorithm().getName());
			assertEquals("{\"sub\":\"me\"}", jws.getPayload().toString());
			assertTrue(jws.verify(new RSASSAVerifier((RSAPublicKey) keyPair.getPublic())));
		}
	}

	@Test
	public void refusesBadInput() throws Exception {
		// With a single argument, the test expects the usage text.
		assertEquals(255, run(null, "key.pem"));
		assertTrue(output.startsWith("java -jar jws{version}-jar-with-dependencies.jar"));
		assertEquals(255, run(null, "key.pem", "out.json"));
		assertEquals("Isn't exists jwsData.properties file", output.trim());
		assertEquals(255, run("payload= \nheader=RS512", "key.pem", "out.json"));
		assertEquals("payload couldn't empty", output.trim());
		// The test expects no out.json, which holds only because each test gets its own empty
		// folder.
		assertEquals(255, run("payload=x", "key.pem", "out.json"));
		assertFalse(new File(tmp.getRoot(), "out.json").exists());
	}
}
