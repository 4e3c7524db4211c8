/*
 * Signs a payload with an RSA private key from a PEM file and writes the result as a small JSON
 * file. The payload and optional algorithm come from jwsData.properties in the working directory.
 * main checks the arguments and properties, picks the algorithm, signs using the key from
 * getPrivateKey, and writes the header, payload and signature fields. Any exception prints a stack
 * trace and exits with -1.
 */
package ua.elladex;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.RSASSASigner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Security;
import java.util.Properties;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMReader;

public class JWS {

	public static void main(String[] args) {
		try {
			if (args.length < 2) {
				System.out.println("java -jar jws{version}-jar-with-dependencies.jar <private_key_pem> <output_file>");
				System.exit(-1);
			}

			File jwsDataFile = new File("jwsData.properties");
			if (!jwsDataFile.exists()) {
				System.out.println("Isn't exists jwsData.properties file");
				System.exit(-1);
			}

			Properties jwsData = new Properties();
			try (FileInputStream in = new FileInputStream(jwsDataFile)) {
				jwsData.load(in);
			}

			// A whitespace-only payload is rejected, but a valid one is signed untrimmed, with any
			// surrounding spaces kept.
			if (jwsData.getProperty("payload") == null || jwsData.getProperty("payload").trim().isEmpty()) {
				System.out.println("payload couldn't empty");
				System.exit(-1);
			}

			// RS256 is the default. A header value of RS384 or RS512, in any letter case, switches
			// it; any other value keeps RS256.
			JWSAlgorithm algorithm = JWSAlgorithm.RS256;
			if (jwsData.getProperty("header") != null && !jwsData.getProperty("header").trim().isEmpty()) {
				if (jwsData.getProperty("header").equalsIgnoreCase("RS384")) algorithm = JWSAlgorithm.RS384;
				else if (jwsData.getProperty("header").equalsIgnoreCase("RS512")) algorithm = JWSAlgorithm.RS512;
			}

			JWSObject jwsObject = new JWSObject(new JWSHeader(algorithm), new Payload(jwsData.getProperty("payload")));
			jwsObject.sign(new RSASSASigner(getPrivateKey(args[0])));

			try (FileOutputStream fos = new FileOutputStream(args[1])) {
				// Header and payload are written as base64url strings, and the signature's text
				// form completes the three JWS parts.
				fos.write(String.format("{\n\t\"header\":\"%s\",\n\t\"payload\":\"%s\",\n\t\"signature\":\"%s\"\n}", jwsObject.getHeader().toBase64URL().toString(), jwsObject.getPayload().toBase64URL().toString(), jwsObject.getSignature().toString()).getBytes());
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}

	private static PrivateKey getPrivateKey(String pathToPrivateKey) throws IOException {
		try (PEMReader reader = new PEMReader(new FileReader(pathToPrivateKey))) {
			Security.addProvider(new BouncyCastleProvider());
			// The PEM file must decode to a key pair, because the read object is cast to KeyPair.
			return ((KeyPair) reader.readObject()).getPrivate();
		}
	}
}
