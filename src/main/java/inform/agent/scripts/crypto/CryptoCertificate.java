/*
 * Exposes an X.509 certificate to scripts as a read-only "Certificate" object whose getters,
 * marked @PropertyTag, each read the wrapped java.security.Certificate on access. Issuer and
 * subject are parsed into a nested CertificateNames object that maps short attribute keys such as
 * CN, O or INN to the first value found for the matching OID. The encoded form is offered as
 * binary, hex and Base64, along with its SHA-1 hash, and the public key is wrapped in
 * CryptoPublicKey. The package-private certificate() accessor hands the raw certificate to
 * CryptoCipher and CryptoSignature.
 */
package inform.agent.scripts.crypto;

import inform.agent.scripts.BinaryObject;
import inform.common.Base64BinString;
import inform.common.SmartScriptableObject;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.mozilla.javascript.Scriptable;

public class CryptoCertificate extends SmartScriptableObject {

    /**
     * The wrapped certificate; the X.509-specific getters cast it to X509Certificate and throw
     * ClassCastException for any other certificate type.
     */
    private final Certificate certificate;

    /**
     * OID strings looked up in issuer and subject names; each one becomes exactly one read-only
     * property of CertificateNames.
     */
    final private static String szOID_COMMON_NAME                  = "2.5.4.3";                  // Common name
    final private static String szOID_SUR_NAME                     = "2.5.4.4";                  // Known as: sn
    final private static String szOID_LOCALITY_NAME                = "2.5.4.7";                  // Known as: l
    final private static String szOID_ORGANIZATION_NAME            = "2.5.4.10";                 // Known as: o
    final private static String szOID_ORGANIZATIONAL_UNIT_NAME     = "2.5.4.11";                 // Known as: ou
    final private static String szOID_RSA_emailAddr                = "1.2.840.113549.1.9.1";     // E-mail address in Verisign certificates.
    final private static String szOID_COUNTRY_NAME                 = "2.5.4.6";                  // Known as: c
    final private static String szOID_STATE_OR_PROVINCE_NAME       = "2.5.4.8";                  // Сюда заносится значение названия области (например Moscow Oblast)
    final private static String szOID_STREET_ADDRESS               = "2.5.4.9";                  // Сюда заносится значение адреса
    final private static String szOID_TITLE                        = "2.5.4.12";                 // обращение (например, "Генеральный директор")

    final private static String szOID_GIVEN_NAME                   = "2.5.4.42";                 // при совпадении firstname lastname используется для различия, вида:"01" или "02"
    final private static String szOID_INITIALS                     = "2.5.4.43";                 // отчество
    final private static String szOID_DOMAIN_COMPONENT             = "0.9.2342.19200300.100.1.25";  //  Domain Component

    final private static String szOID_OGRN                         ="1.2.643.100.1";            // ОГРН (13 символов)
    final private static String szOID_OGRNIP                       ="1.2.643.100.5";            // ОГРНИП (15 символов)
    final private static String szOID_SNILS                        ="1.2.643.100.3";            // СНИЛС (в формате XXX-XXX-XXX XX или XXX-XXX-XXX-XX)
    final private static String szOID_INNLE                        ="1.2.643.100.4";            // внутренний идентификатор налогоплательщика (ИНН Юр. Лица) (10 знаков)
    final private static String szOID_INN                          ="1.2.643.3.131.1.1";        // ИНН Физичесого лица (12 знаков)
 
    /**
     * Script view of one X.500 name, either issuer or subject. The constructor resolves every
     * attribute up front, so the values are fixed at construction, and each call to getIssuer or
     * getSubject builds a fresh instance.
     */
    private static class CertificateNames extends SmartScriptableObject {

        private final X500Name name;               

        CertificateNames(Scriptable scope, X500Name name) {
            setParentScope(scope);
            this.name = name;

            // Every key is defined even when the name lacks that attribute; getName then yields an
            // empty string, so scripts get "" rather than undefined for a missing attribute.
            defineProperty("CN", getName(szOID_COMMON_NAME), READONLY);               
            defineProperty("SN", getName(szOID_SUR_NAME), READONLY);                
            defineProperty("L", getName(szOID_LOCALITY_NAME), READONLY);             
            defineProperty("O", getName(szOID_ORGANIZATION_NAME), READONLY);             
            defineProperty("OU", getName(szOID_ORGANIZATIONAL_UNIT_NAME), READONLY); 
            defineProperty("E", getName(szOID_RSA_emailAddr), READONLY);              
            defineProperty("C", getName(szOID_COUNTRY_NAME), READONLY);               
            defineProperty("S", getName(szOID_STATE_OR_PROVINCE_NAME), READONLY);     
            defineProperty("STREET", getName(szOID_STREET_ADDRESS), READONLY);              
            defineProperty("T", getName(szOID_TITLE), READONLY);                      

            defineProperty("G", getName(szOID_GIVEN_NAME), READONLY);                 
            defineProperty("I", getName(szOID_INITIALS), READONLY);                   
            defineProperty("DC", getName(szOID_DOMAIN_COMPONENT), READONLY);          

// ЭГРН нет
            defineProperty("OGRN", getName(szOID_OGRN), READONLY);
            defineProperty("OGRNIP", getName(szOID_OGRNIP), READONLY);
            defineProperty("SNILS", getName(szOID_SNILS), READONLY);
            defineProperty("INNLE", getName(szOID_INNLE), READONLY);
            defineProperty("INN", getName(szOID_INN), READONLY);
		}


        @Override
        public String getClassName() {
            // The class name reported to the script engine is the whole name in X500Name string
            // form rather than a fixed label, e.g. a name encoded as CN then C prints as
            // "CN=Test,C=RU".
            return name.toString();
        }

        /**
         * Returns the value of the first attribute in the first RDN that carries the given OID. It
         * returns an empty string when the OID is blank or absent, and a multi-valued RDN yields
         * only its first entry.
         */
        private String getName(String oid) {
            if (oid == null || oid.isEmpty())
                return "";
            RDN[] rdns = name.getRDNs(new ASN1ObjectIdentifier(oid));
            if (rdns == null || rdns.length == 0)
                return "";
            AttributeTypeAndValue first = rdns[0].getFirst();
            if (first == null)
                return "";
            // IETFUtils renders the ASN.1 value as an escaped string, so special characters such
            // as a comma come back preceded by a backslash.
            return IETFUtils.valueToString(first.getValue());
        }

    }

    public CryptoCertificate(Scriptable scope, Certificate certificate) {
        setParentScope(scope);
        this.certificate = certificate;
    }

    @Override
    public String getClassName() {
        return "Certificate";
    }

    @PropertyTag
    public String getInfo() {
        return certificate.toString();
    }

    @PropertyTag
    public String getType() {
        return certificate.getType();
    }
    
    @PropertyTag
    public int getVersion() {
        // X.509 version number as reported by the certificate, e.g. 3 for certificates carrying
        // extensions.
        return ((X509Certificate)certificate).getVersion();
    }
    
    @PropertyTag
    public String getSerialNumber() {
        // toByteArray gives two's-complement bytes, so a serial whose top bit is set gains a
        // leading zero byte: 128 becomes 00 80, and that zero also appears in the hex text.
        BigInteger sn = ((X509Certificate)certificate).getSerialNumber();
        return CryptoUtils.bytesToHex(sn.toByteArray());
    }

    @PropertyTag
    public CertificateNames getIssuer() throws Exception { 
        // JcaX509CertificateHolder re-parses the encoded certificate on every call, which is why
        // encoding failures surface through the declared Exception.
        return new CertificateNames(this, new JcaX509CertificateHolder((X509Certificate)certificate).getIssuer());
    }

    @PropertyTag
    public CertificateNames getSubject() throws Exception { 
        return new CertificateNames(this, new JcaX509CertificateHolder((X509Certificate)certificate).getSubject());
    }

    @PropertyTag
    public Date getValidAfter() {
        // getValidAfter returns notBefore and getValidBefore returns notAfter, so the certificate
        // is valid from the first date through the second.
        return ((X509Certificate)certificate).getNotBefore();
    }

    @PropertyTag
    public BinaryObject getSha1() throws Exception { 
        // SHA-1 over the full DER encoding, i.e. the certificate thumbprint; a new digest is
        // created on each read.
        MessageDigest sha1 = MessageDigest.getInstance("SHA1");
        sha1.update(certificate.getEncoded());
        return new BinaryObject(sha1.digest());
    }

    @PropertyTag
    public Date getValidBefore() {
        return ((X509Certificate)certificate).getNotAfter();
    }

    @PropertyTag
    public BinaryObject getAsBinary() throws CertificateEncodingException {
        // The null checks map a missing encoding to a script null; encoding errors still propagate
        // as CertificateEncodingException.
        final byte[] encoded = certificate.getEncoded();
        if (encoded == null)
            return null;
        return new BinaryObject(encoded);
    }

    @PropertyTag
    public String getAsHexString() throws CertificateEncodingException {
        final byte[] encoded = certificate.getEncoded();
        if (encoded == null)
            return null;
        return CryptoUtils.bytesToHex(encoded, ',');
    }

    @PropertyTag
    public String getAsBase64() throws CertificateEncodingException {
        final byte[] encoded = certificate.getEncoded();
        if (encoded == null)
            return null;
        return Base64BinString.Encode(encoded);
    }

    @PropertyTag
    public CryptoPublicKey getPublicKey() {
        // The key is wrapped with this certificate as its parent scope; a null key gives a script
        // null instead of a wrapper.
        final PublicKey publicKey = certificate.getPublicKey();
        return publicKey == null ? null : new CryptoPublicKey(this, publicKey);
    }

    /**
     * Package-private, so only classes in this package, such as CryptoCipher and CryptoSignature,
     * reach the raw Certificate.
     */
    Certificate certificate() {
        return certificate;
    }

}
