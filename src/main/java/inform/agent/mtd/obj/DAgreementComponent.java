/*
 * Serializes a non-visual component of type 801 that carries event-handler strings, switches, ids
 * of controls and data-source fields, a list of subjects and a data-source synchronizer.
 * storeTaggedContent writes each member under its own fixed tag and then calls the base class.
 * loadTaggedContent reads tags until the reader returns 0, sends each known tag to its member and
 * passes any other tag to the base loadTag. The tag numbers in both methods must stay paired, or
 * stored values are read into the wrong member or handed to the base class.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DAgreementComponent extends NonVisualComponent
{
    public DAgreementComponent(int id, int options) {
        super(801, id, options);
    }

    @Override
    public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException
    {
        // The header is fetched before this class writes any of its own tags, and the base content
        // is written last, after every tag below.
        getHeader(header);

        // Event handlers use tags 42, 43, 83, 53, 57, 59, 90, 93 and 94. The loader is a switch
        // over tag numbers, so it accepts these tags in any order and the write order here is not
        // what pairs them.
        onAgree.storeTaggedContentAs(42, out);
        onDisagree.storeTaggedContentAs(43, out);
        onSubjectAgreement.storeTaggedContentAs(83, out);
        onDocumentSelected.storeTaggedContentAs(53, out);
        onBeforeMoveFurther.storeTaggedContentAs(57, out);
        onAfterMoveFurther.storeTaggedContentAs(59, out);
        getSubjectConsiderationRequired.storeTaggedContentAs(90, out);
        onAgreementMessage.storeTaggedContentAs(93, out);
        onCheckPointSkip.storeTaggedContentAs(94, out);

        automaticDocumentSelection.storeTaggedContentAs(86, out);
        autoCommit.storeTaggedContentAs(87, out);
        enabled.storeTaggedContentAs(88, out);

        securityId.storeTaggedContentAs(58, out);
        commentSchemeCtrlId.storeTaggedContentAs(92, out);
        historyDatasourceId.storeTaggedContentAs(44, out);
        docStateCtrlId.storeTaggedContentAs(56, out);

        moveFurtherQuestion.storeTaggedContentAs(89, out);

        nodeId.storeTaggedContentAs(40, out);

        docKindDatasourceId.storeTaggedContentAs(45, out);
        docKindFieldId.storeTaggedContentAs(46, out);
        docNameDatasourceId.storeTaggedContentAs(47, out);
        docNameFieldId.storeTaggedContentAs(48, out);
        docIdDatasourceId.storeTaggedContentAs(54, out);
        docIdFieldId.storeTaggedContentAs(55, out);
        agreementPointDatasourceId.storeTaggedContentAs(51, out);
        agreementPointFieldId.storeTaggedContentAs(52, out);
        docNumberDatasourceId.storeTaggedContentAs(49, out);
        docNumberFieldId.storeTaggedContentAs(50, out);

        // These three switches are written as payload-free marker tags, and only when true.
        // Loading sets the flag when it sees the tag and never clears it, so an absent tag leaves
        // the false given at construction.
        if(commentFmtMode.value) {
            out.putEmpty(91);
        }
        if(respectDocName.value) {
            out.putEmpty(85);
        }
        if(strictRules.value) {
            out.putEmpty(84);
        }

        // Subjects are written as one nested stream under tag 41 only when at least one subject is
        // storable and non-default, as DArray.isEmpty defines it.
        if(!subjects.isEmpty()) {
            subjects.storeTaggedContentAsNonEmptyStream(41, out);
        }

        // This call has no isEmpty check like the one used for subjects, so any skipping of an
        // empty list is left to storeTaggedContentAsNonEmptyStream.
        datasourceSyncList.storeTaggedContentAsNonEmptyStream(60, out);

        super.storeTaggedContent(header, out);
    }

    @Override public void loadTaggedContent(TaggedReader in) throws IOException
    {
        int tag;
        // A tag of 0 ends the component's content, and each pass reads one tag and hands its
        // payload to one member.
        while((tag = in.getNextTag()) != 0) {
            switch(tag) {
                case 40: nodeId.loadTaggedContent(in); break;
                case 42: onAgree.loadTaggedContent(in); break;
                case 43: onDisagree.loadTaggedContent(in); break;
                case 83: onSubjectAgreement.loadTaggedContent(in); break;
                case 53: onDocumentSelected.loadTaggedContent(in); break;
                case 57: onBeforeMoveFurther.loadTaggedContent(in); break;
                case 59: onAfterMoveFurther.loadTaggedContent(in); break;
                case 90: getSubjectConsiderationRequired.loadTaggedContent(in); break;
                case 93: onAgreementMessage.loadTaggedContent(in); break;
                case 94: onCheckPointSkip.loadTaggedContent(in); break;
                case 86: automaticDocumentSelection.loadTaggedContent(in); break;
                case 87: autoCommit.loadTaggedContent(in); break;
                case 88: enabled.loadTaggedContent(in); break;
                // Flag tags carry no payload, so the tag's presence alone sets the value to true.
                case 84: strictRules.value = true; break;
                case 85: respectDocName.value = true; break;
                case 58: securityId.loadTaggedContent(in); break;
                case 44: historyDatasourceId.loadTaggedContent(in); break;
                case 56: docStateCtrlId.loadTaggedContent(in); break;
                case 89: moveFurtherQuestion.loadTaggedContent(in); break;
                case 45: docKindDatasourceId.loadTaggedContent(in); break;
                case 46: docKindFieldId.loadTaggedContent(in); break;
                case 47: docNameDatasourceId.loadTaggedContent(in); break;
                case 48: docNameFieldId.loadTaggedContent(in); break;
                case 54: docIdDatasourceId.loadTaggedContent(in); break;
                case 55: docIdFieldId.loadTaggedContent(in); break;
                case 51: agreementPointDatasourceId.loadTaggedContent(in); break;
                case 52: agreementPointFieldId.loadTaggedContent(in); break;
                case 49: docNumberDatasourceId.loadTaggedContent(in); break;
                case 50: docNumberFieldId.loadTaggedContent(in); break;
                case 91: commentFmtMode.value = true; break;
                case 92: commentSchemeCtrlId.loadTaggedContent(in); break;
                // Subjects and the synchronizer each read from their own nested reader, subjects
                // from getStreamReader and the synchronizer from getSubStreamReader.
                case 41: subjects.loadTaggedContent(in.getStreamReader()); break;
                case 60: datasourceSyncList.loadTaggedContent(in.getSubStreamReader()); break;
                default:
                    // Any tag without a case here is passed to the base class's loadTag.
                    super.loadTag(in);
            }
        }
    }

    /**
     * Option values such as 2, 32770, 2097154 and 4098 are passed unchanged to the property
     * classes. The three switches built with 4098 get an explicit false default and are the only
     * members stored as marker tags.
     */
    protected final DPropertyNodeRef nodeId = new DPropertyNodeRef(this, "nodeId", 2);
    protected final DPropertyString onAgree = new DPropertyString(this, "onAgree", 2097154);
    protected final DPropertyString onDisagree = new DPropertyString(this, "onDisagree", 2097154);
    protected final DPropertyString onSubjectAgreement = new DPropertyString(this, "onSubjectAgreement", 2097154);
    protected final DPropertyString onDocumentSelected = new DPropertyString(this, "onDocumentSelected", 2097154);
    protected final DPropertyString onBeforeMoveFurther = new DPropertyString(this, "onBeforeMoveFurther", 2097154);
    protected final DPropertyString onAfterMoveFurther = new DPropertyString(this, "onAfterMoveFurther", 2097154);
    protected final DPropertyString getSubjectConsiderationRequired = new DPropertyString(this, "getSubjectConsiderationRequired", 2097154);
    protected final DPropertyString onAgreementMessage = new DPropertyString(this, "onAgreementMessage", 2097154);
    protected final DPropertyString onCheckPointSkip = new DPropertyString(this, "onCheckPointSkip", 2097154);

    protected final DPropertyString moveFurtherQuestion = new DPropertyString(this, "moveFurtherQuestion", 32770);

    protected final DPropertyBool automaticDocumentSelection = new DPropertyBool(this, "automaticDocumentSelection", 32770);
    protected final DPropertyBool autoCommit = new DPropertyBool(this, "autoCommit", 32770);

    protected final DPropertyBool commentFmtMode = new DPropertyBool(this, "commentFmtMode", 4098, false);
    protected final DPropertyBool enabled = new DPropertyBool(this, "enabled", 32770);

    protected final DPropertyBool respectDocName = new DPropertyBool(this, "respectDocName", 4098, false);
    protected final DPropertyBool strictRules = new DPropertyBool(this, "strictRules", 4098, false);

    protected final DPropertyInt securityId = new DPropertyInt(this, "securityId", 32770);
    protected final DPropertyInt commentSchemeCtrlId = new DPropertyInt(this, "commentSchemeCtrlId", 32770);
    protected final DPropertyInt historyDatasourceId = new DPropertyInt(this, "historyDatasourceId", 32770);
    protected final DPropertyInt docStateCtrlId = new DPropertyInt(this, "docStateCtrlId", 32770);

    protected final DPropertyInt docKindDatasourceId = new DPropertyInt(this, "docKindDatasourceId", 32770);
    protected final DPropertyInt docKindFieldId = new DPropertyInt(this, "docKindFieldId", 32770);
    protected final DPropertyInt docNameDatasourceId = new DPropertyInt(this, "docNameDatasourceId", 32770);
    protected final DPropertyInt docNameFieldId = new DPropertyInt(this, "docNameFieldId", 32770);
    protected final DPropertyInt docIdDatasourceId = new DPropertyInt(this, "docIdDatasourceId", 32770);
    protected final DPropertyInt docIdFieldId = new DPropertyInt(this, "docIdFieldId", 32770);
    protected final DPropertyInt agreementPointDatasourceId = new DPropertyInt(this, "agreementPointDatasourceId", 32770);
    protected final DPropertyInt agreementPointFieldId = new DPropertyInt(this, "agreementPointFieldId", 32770);
    protected final DPropertyInt docNumberDatasourceId = new DPropertyInt(this, "docNumberDatasourceId", 32770);
    protected final DPropertyInt docNumberFieldId = new DPropertyInt(this, "docNumberFieldId", 32770);

    /**
     * This component owns both collections, which are read and written as nested streams under
     * tags 41 and 60.
     */
    protected final DAgreementSubjList subjects = new DAgreementSubjList(this, "subjects");
    protected final DDatasourceSynchronizer datasourceSyncList = new DDatasourceSynchronizer(this, "datasourceSyncList");

}
