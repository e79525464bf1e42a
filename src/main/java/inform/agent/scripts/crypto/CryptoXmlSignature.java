/*
 * Signs XML documents with an enveloped XML-DSig signature through the CryptoPro JCP provider and
 * checks the signatures already present in a document. Signing needs state set beforehand:
 * initSign stores the signature and digest algorithm URIs, initSigner stores the private key,
 * certificate and attribute names, and sign refuses to run while any of the first four is missing.
 * sign parses the input bytes into a DOM, signs either the whole document or the element whose id
 * attribute matches, embeds the certificate in KeyInfo and returns the re-serialized document.
 * verify needs no setup: it validates every ds:Signature element and collects each signer's
 * certificate or public key with its result in an XmlVerifyResults.
 */
package inform.agent.scripts.crypto;

import inform.agent.scripts.BinaryObject;
import inform.common.SmartScriptableObject;

import java.security.Key;
import java.security.KeyException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.apache.xml.security.Init;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.transforms.params.XPath2FilterContainer;
import org.apache.xpath.XPathAPI;
import org.mozilla.javascript.Scriptable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.CryptoPro.JCPxml.xmldsig.JCPXMLDSigInit;

public class CryptoXmlSignature extends SmartScriptableObject {

    /**
     * Class name of the CryptoPro XML-DSig provider; sign and verify load it by reflection and
     * create a new instance on every call, and XMLSignatureFactory uses that instance for the
     * "DOM" mechanism.
     */
    private static final String providerName = "ru.CryptoPro.JCPxml.dsig.internal.dom.XMLDSigRI"; // для СКЗИ "КриптоПро CSP"
    /**
     * JCA provider name that is put into both the signing and the validation context under the
     * signature-provider property.
     */
    private static final String provider = "JCP";

    static {
        // Runs once when the class is loaded, and the isInitialized checks skip work already done
        // by other code in the same JVM; both libraries must be ready before sign or verify
        // creates any factory or Transforms object.
        if (!JCPXMLDSigInit.isInitialized()) {
            // Инициализация провайдера КриптоПро, если она еще не выполнена
            JCPXMLDSigInit.init();
        }
        if (!org.apache.xml.security.Init.isInitialized()) {
            // Инициализация Apache XML Security, если она еще не выполнена
            org.apache.xml.security.Init.init();
        }
    }

    public CryptoXmlSignature(Scriptable scope) {
        setParentScope(scope);
    }

    @Override
    public String getClassName() {
        return "XmlSignature";
    }

    //
    // initSign(signMethod, digestMethod)
    //
    // signMethod   -- URI алгоритма формирования ЭЦП
    // digestMethod -- URI алгоритма подсчета контрольной суммы
    //

    protected String signMethod = null; // алгоритм формирования ЭЦП
    protected String digestMethod = null; // алгоритм подсчета контрольной суммы

    /**
     * Any argument that is not a Java String, such as undefined or a number from the script,
     * leaves the field null, and sign then throws; the URIs are stored unchecked, so an
     * unsupported algorithm only shows up when sign builds the signature.
     */
    @FunctionTag
    public void initSign(Object signMethod, Object digestMethod) {
        this.signMethod = signMethod instanceof String ? (String) signMethod : null;
        this.digestMethod = digestMethod instanceof String ? (String) digestMethod : null;
    }

    //
    // initSigner(privateKey, certificate, docIdName, docId, signIdName, signId, actorName, actorValue)
    //
    // docIdName   -- какой атрибут в XML содержит идентификатор подписываемого документа (по умолчанию "id")
    // docId       -- идентификатор (из docIdName) подписываемого документа
    // signIdName  -- какой атрибут в ds:Signature содержит идентификатор подписи (по умолчанию "id")
    // signId      -- значение, которым будет помечена подпись
    //
    // docId не задан - это значит, что нужно подписать весь документ
    //
    // signId не задан - это значит, что не нужно добавлять свойство signIdName в формируемую подпись
    //

    protected CryptoPrivateKey privateKey = null; // закрытый ключ
    protected CryptoCertificate certificate = null; // сертификат
    protected String documentId = null; // идентификатор подписываемого документа
    protected String documentIdName = null; // идентификатор атрибута идентификатора подписываемого документа
    protected String signatureId = null; // идентификатор формируемой подписи
    protected String signatureIdName = null; // идентификатор атрибута идентификатора формируемой подписи
    protected String actorValue = null; // формальный роли (участия) личности
    protected String actorName = null; // идентификатор атрибута формальной роли (участия) личности

    /**
     * Non-string arguments fall back to defaults: the attribute names become "id" or "actor",
     * while docId and signId become the empty string. sign reads those as "sign the whole
     * document" and "add no id attribute". The key and certificate are stored as given, so a null
     * coming from the script passes here and is rejected later by sign.
     */
    @FunctionTag
    public void initSigner(
            final CryptoPrivateKey privateKey,
            final CryptoCertificate certificate,
            final Object docIdName,
            final Object docId,
            final Object signIdName,
            final Object signId,
            final Object actorName,
            final Object actorValue) {
        this.privateKey = privateKey;
        this.certificate = certificate;

        this.documentIdName = docIdName instanceof String ? (String) docIdName : null;
        // The empty-string fallback matters because sign calls documentId.isEmpty() with no null
        // check.
        this.documentId = docId instanceof String ? (String) docId : "";
        this.signatureIdName = signIdName instanceof String ? (String) signIdName : null;
        this.signatureId = signId instanceof String ? (String) signId : "";
        this.actorName = actorName instanceof String ? (String) actorName : null;
        this.actorValue = actorValue instanceof String ? (String) actorValue : "";

        // The field is tested after assignment, so a missing name and an empty name both end up as
        // "id"; for example initSigner(key, cert, "", "doc1", ...) makes sign look for an element
        // with id='doc1'.
        if (documentIdName == null || documentIdName.isEmpty()) {
            documentIdName = "id"; // возвращаем умолчальное значение
        }
        if (signatureIdName == null || signatureIdName.isEmpty()) {
            signatureIdName = "id"; // возвращаем умолчальное значение
        }
        if (this.actorName == null || this.actorName.isEmpty()) {
            this.actorName = "actor"; // возвращаем умолчальное значение
        }
    }

    //
    // основная реализация (подпись)
    //
    @FunctionTag
    public BinaryObject sign(final Object data, Object codepage) throws Exception {
        // проверка всех данных, если не заданы, выбрасываем исключение
        if (signMethod == null) {
            // sign works only after initSign has received two strings and initSigner a key and a
            // certificate; the checks run in this order, so only the first missing piece is
            // reported.
            throw new IllegalArgumentException("Не выполнена инициализация алгоритма подписи");
        }
        if (digestMethod == null) {
            throw new IllegalArgumentException("Не выполнена инициализация алгоритма подсчета контрольной суммы");
        }
        if (privateKey == null) {
            throw new IllegalArgumentException("Не задано значение закрытого ключа");
        }
        if (certificate == null) {
            throw new IllegalArgumentException("Не задано значение сертификата");
        }

        // The script value is converted to bytes using the given codepage; a null result is
        // reported before any parsing starts.
        byte[] value = CryptoUtils.dataAsBytes(data, codepage);
        if (value == null) {
            throw new IllegalArgumentException("Не задан документ");
        }

        // All later steps edit this DOM in place: the signature is inserted into it and the same
        // tree is serialized at the end.
        Document doc = CryptoUtils.loadDocument(value);

        //
        // Создание XMLSignatureFactory для формирования подписи
        XMLSignatureFactory sigFactory =
                XMLSignatureFactory.getInstance(
                        "DOM", (java.security.Provider) Class.forName(providerName).newInstance());

        // Набор преобразований документа (в формировании подписи не используется)
        Transforms transformsDoc =
                new Transforms(doc);
        transformsDoc.addTransform(
                Transforms.TRANSFORM_ENVELOPED_SIGNATURE); // преобразование для ЭП, помещенной внутри
        // документа
        transformsDoc.addTransform(
                Transforms.TRANSFORM_C14N_WITH_COMMENTS); // каноникализация с сохранением XML-комментариев

        String[][] filters = {{"subtract", "//ds:Signature"}};
        transformsDoc.addTransform(
                "http://www.w3.org/2002/06/xmldsig-filter2",
                XPath2FilterContainer.newInstances(doc, filters));

        // Преобразования для подписываемой части
        final List transforms =
                new ArrayList<Transform>() {
                    {
                        // The enveloped-signature transform removes the ds:Signature being created
                        // from the digested content; the signature sits inside the data it signs,
                        // so without this transform the digest would cover the signature itself
                        // and could never verify.
                        add(
                                sigFactory.newTransform(
                                        Transforms.TRANSFORM_ENVELOPED_SIGNATURE,
                                        (TransformParameterSpec) null));
                        // Exclusive canonicalization with comments is applied to the referenced
                        // data before digesting, so XML comments are part of what is signed;
                        // SignedInfo below is canonicalized without comments.
                        add(
                                sigFactory.newTransform(
                                        "http://www.w3.org/2001/10/xml-exc-c14n#WithComments",
                                        (XMLStructure) null));
                    }
                };

        // Uri for reference
        String referenceURI = "";

        // Node for sign
        Node nodeToSign = null;
        // Element that receives the new ds:Signature as its last child.
        Node sigParent = null;

        if (!documentId.isEmpty()) {
            //
            // сценарий, где указан идентификатор подписываемой ноды
            //
            Node selNode =
                    XPathAPI.selectSingleNode(
                            doc.getDocumentElement(),
                            String.format("//*[@%s='%s']", documentIdName, documentId));
            // The signature goes inside the matched element: its first child is taken, and that
            // child's parent is the element itself. A matched element with no child nodes
            // therefore also ends in the not-found exception below.
            nodeToSign = selNode == null ? null : ((Element) selNode).getFirstChild();
            if (nodeToSign == null) {
                throw new Exception(
                        "Не найден элемент документа с атрибутом "
                                + documentIdName
                                + ": "
                                + documentId);
            }
            sigParent = nodeToSign.getParentNode();
            // With docId "doc1" the Reference URI is the same-document fragment "#doc1"; the other
            // branch keeps the empty URI, which in XML-DSig refers to the whole document.
            referenceURI = "#" + documentId;
        } else {
            //
            // сценарий, где в качестве родителя для подписи используем корневой элемент
            //
            sigParent = doc.getDocumentElement();
        }

        // One Reference is built with the digest URI from initSign and the two transforms above;
        // SignedInfo wraps it with exclusive canonicalization and the signature URI from initSign.
        // The factory calls throw if the provider does not support either URI.
        Reference ref;
        // Signed info
        SignedInfo signedInfo;

        // Define reference
        ref =
                sigFactory.newReference(
                        referenceURI,
                        sigFactory.newDigestMethod(digestMethod, null),
                        transforms,
                        null,
                        null);

        // Define signed info
        signedInfo =
                sigFactory.newSignedInfo(
                        sigFactory.newCanonicalizationMethod(
                                "http://www.w3.org/2001/10/xml-exc-c14n#", (C14NMethodParameterSpec) null),
                        sigFactory.newSignatureMethod(signMethod, null),
                        Collections.singletonList(ref));

        //
        // добавляем цифровую подпись
        //

        DOMSignContext dsc = new DOMSignContext(privateKey.privateKey(), sigParent);
        // Elements in the XML-DSig namespace are written with the "ds" prefix, as in
        // <ds:Signature>.
        dsc.putNamespacePrefix(javax.xml.crypto.dsig.XMLSignature.XMLNS, "ds");

        // Names "JCP" as the provider for the signature computation in this signing context.
        dsc.setProperty("org.jcp.xml.dsig.internal.dom.SignatureProvider", provider);

        KeyInfoFactory keyInfoFactory = sigFactory.getKeyInfoFactory();
        // Only the signer certificate is put into KeyInfo, as X509Data; when verify finds the
        // resulting X509Certificate element, it picks X509CertificateSelector.
        X509Data x509d = keyInfoFactory.newX509Data(Collections.singletonList(certificate.certificate()));

        KeyInfo keyInfo =
                keyInfoFactory.newKeyInfo(Collections.singletonList(x509d));

        XMLSignature signature = sigFactory.newXMLSignature(signedInfo, keyInfo);

        // Computes the digest and signature value and appends the finished ds:Signature to
        // sigParent as its last child, because the context was created without a next-sibling
        // node.
        signature.sign(dsc);

        //
        // помечаем сформированную подпись идентификатором (она добавлена последним дочерним элементом)
        //
        if (!signatureId.isEmpty()) {
            // Because the new signature was appended last, [last()] selects it even when sigParent
            // already held earlier signatures; local-name() makes the match independent of the
            // "ds" prefix.
            Element sigE =
                    (Element)
                            XPathAPI.selectSingleNode(
                                    dsc.getParent(), "./*[local-name()='Signature'][last()]");
            // For example, signIdName "Id" and signId "sig1" add Id="sig1" to the new element;
            // signatureIdName is never null here because initSigner supplied a default.
            sigE.setAttribute(signatureIdName, signatureId);
        }

        // Returns the whole modified document, not the signature alone.
        return new BinaryObject(CryptoUtils.documentAsBytes(doc));
    }

    //
    // проверка ЭЦП XML-документа
    //
    @FunctionTag
    public XmlVerifyResults verify(final Object data, final Object codepage) throws Exception {

        // Input is converted the same way as in sign.
        byte[] value = CryptoUtils.dataAsBytes(data, codepage);
        if (value == null) {
            throw new IllegalArgumentException("Не задан документ");
        }

        // Строим документ
        Document doc = CryptoUtils.loadDocument(value);

        // Поиск элементов с ЭЦП "Signature"
        NodeList nl =
                doc.getElementsByTagNameNS(
                        javax.xml.crypto.dsig.XMLSignature.XMLNS, "Signature");
        // A document with no Signature element in the XML-DSig namespace is treated as an error
        // rather than as an empty result.
        if (nl.getLength() == 0) {
            throw new Exception("Cannot find Signature element");
        }

        // Создание фабрики для синтаксического анализа
        XMLSignatureFactory fac =
                XMLSignatureFactory.getInstance(
                        "DOM", (java.security.Provider) Class.forName(providerName).newInstance());

        // Создание результатов верификации
        XmlVerifyResults results = new XmlVerifyResults(this);

        // Each signature is validated on its own, and each one adds at most one entry to results.
        for (int i = 0; i < nl.getLength(); i++) {
            // Check the Signature
            Element sigElement = (Element) nl.item(i);
            // The key source depends only on whether an X509Certificate element appears anywhere
            // under this Signature: if it does, the key comes from the certificate, otherwise from
            // a KeyValue.
            boolean hasCertificate =
                    sigElement
                                    .getElementsByTagNameNS(
                                            javax.xml.crypto.dsig.XMLSignature.XMLNS, "X509Certificate")
                                    .getLength()
                            > 0;

            DOMValidateContext valContext =
                    new DOMValidateContext(
                            hasCertificate ? new X509CertificateSelector() : new KeyValueKeySelector(),
                            sigElement);
            //
            // установим нужный провайдер
            //
            valContext.setProperty(
                    "org.jcp.xml.dsig.internal.dom.SignatureProvider", provider);

            // Unmarshal the XMLSignature.
            XMLSignature signature = fac.unmarshalXMLSignature(valContext);
            // Валидация сигнатуры
            boolean validity = signature.validate(valContext);

            // Сохраняем сертификат или открытый ключ подписанта вместе со статусом проверки
            KeyInfo keyInfo = signature.getKeyInfo();
            // The status is the raw boolean from validate, so a failed check is recorded as false;
            // a failure to find a key makes validate throw instead, which ends the whole verify
            // call.
            List list = keyInfo.getContent();
            if (hasCertificate) {
                for (Object s : list) {
                    if (s instanceof X509Data) {
                        // Only the first X509Data entry and the first item of its content are
                        // used, the same item X509CertificateSelector took the validation key
                        // from.
                        X509Certificate cert = (X509Certificate) ((X509Data) s).getContent().get(0);
                        results.list.add(
                                new XmlVerifyValue(
                                        results, new CryptoCertificate(results, cert), validity));
                        break;
                    }
                }
            } else {
                // A signature based on KeyValue has no certificate, so the public key itself is
                // reported; a KeyException from getPublicKey propagates out of verify.
                for (Object s : list) {
                    if (s instanceof KeyValue) {
                        PublicKey pk = ((KeyValue) s).getPublicKey();
                        results.list.add(new XmlVerifyValue(results, new CryptoPublicKey(results, pk), validity));
                        break;
                    }
                }
            }
        }
        // Holds one entry per signature whose KeyInfo had a matching item, in document order.
        return results;
    }

    /**
     * Supplies the validation key from the KeyValue entries of KeyInfo, for signatures that carry
     * no certificate.
     */
    private static class KeyValueKeySelector extends KeySelector {
        @Override
        public KeySelectorResult select(
                KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context)
                throws KeySelectorException {
            if (keyInfo == null) {
                throw new KeySelectorException("Null KeyInfo object!");
            }
            SignatureMethod sm = (SignatureMethod) method;
            List list = keyInfo.getContent();

            // Entries that are not KeyValue are skipped; a KeyValue whose key cannot be decoded
            // stops selection with a KeySelectorException instead of moving on to later entries.
            for (int i = 0; i < list.size(); i++) {
                XMLStructure xmlStructure = (XMLStructure) list.get(i);
                if (xmlStructure instanceof KeyValue) {
                    PublicKey pk = null;
                    try {
                        pk = ((KeyValue) xmlStructure).getPublicKey();
                    } catch (KeyException ke) {
                        throw new KeySelectorException(ke);
                    }
                    // make sure algorithm is compatible with method
                    if (algorithmEquals(sm.getAlgorithm(), pk.getAlgorithm())) {
                        return new SimpleKeySelectorResult(pk);
                    }
                }
            }
            // Reached only when KeyInfo has no KeyValue entry.
            throw new KeySelectorException("No KeyValue element found!");
        }
    }

    /**
     * Wraps the chosen public key so the validation code can fetch it through getKey.
     */
    private static class SimpleKeySelectorResult implements KeySelectorResult {
        private final PublicKey pk;

        SimpleKeySelectorResult(PublicKey pk) {
            this.pk = pk;
        }

        @Override
        public Key getKey() {
            return pk;
        }
    }

    // KeySelector implementation that retrieves the public key
    // from an X509Certificate inside a KeyInfo:

    public static class X509CertificateSelector extends KeySelector {
        /**
         * Works like KeyValueKeySelector, but the key is the public key of the first item of an
         * X509Data entry, cast to X509Certificate; any other items in that entry are not
         * consulted.
         */
        @Override
        public KeySelectorResult select(
                KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context)
                throws KeySelectorException {
            if (keyInfo == null) {
                throw new KeySelectorException("Null KeyInfo object!");
            }
            SignatureMethod sm = (SignatureMethod) method;
            List list = keyInfo.getContent();

            for (int i = 0; i < list.size(); i++) {
                XMLStructure xmlStructure = (XMLStructure) list.get(i);
                if (xmlStructure instanceof X509Data) {
                    X509Data data = (X509Data) xmlStructure;
                    X509Certificate cert = (X509Certificate) data.getContent().get(0);
                    PublicKey pk = cert.getPublicKey();
                    // make sure algorithm is compatible with method
                    if (algorithmEquals(sm.getAlgorithm(), pk.getAlgorithm())) {
                        return new SimpleKeySelectorResult(pk);
                    }
                }
            }
            // Reached when KeyInfo holds no X509Data entry.
            throw new KeySelectorException("No KeyValue element found!");
        }
    }

    // соответствие алгоритма ключа алгоритму подписи не проверяется
    static boolean algorithmEquals(String algURI, String algName) {
        // Because this returns true for every pair, each selector accepts the first candidate key
        // it meets.
        return true;
    }
}
