/*
 * Stand-in for eDirectory's "Get Effective Privileges" extended operation, which no served
 * package answers: an extended-operation handler for the UnboundID in-memory directory server.
 * It decodes the request (three BER OCTET STRINGs: object DN, trustee DN, attribute name) and
 * answers a BER INTEGER of rights from the DNs alone: the admin has every right with
 * supervisor, a user on its own entry may browse it and compare, read, write and self its
 * attributes, anyone else may browse and compare and read.
 */
package edirectory;

import com.unboundid.asn1.ASN1Integer;
import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.asn1.ASN1StreamReader;
import com.unboundid.ldap.listener.InMemoryExtendedOperationHandler;
import com.unboundid.ldap.listener.InMemoryRequestHandler;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.ExtendedRequest;
import com.unboundid.ldap.sdk.ExtendedResult;
import com.unboundid.ldap.sdk.ResultCode;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.List;

public class GetEffectivePrivilegesHandler extends InMemoryExtendedOperationHandler
{
    private static final String REQUEST_OID = "2.16.840.1.113719.1.27.100.33";
    private static final String RESPONSE_OID = "2.16.840.1.113719.1.27.100.34";
    private static final String ENTRY_RIGHTS = "[Entry Rights]";

    private final DN adminDN;

    public GetEffectivePrivilegesHandler(String adminDN) throws Exception
    {
        this.adminDN = new DN(adminDN);
    }

    public String getExtendedOperationHandlerName()
    {
        return "Get Effective Privileges";
    }

    public List<String> getSupportedExtendedRequestOIDs()
    {
        return Collections.singletonList(REQUEST_OID);
    }

    /**
     * The in-memory entries and their ACLs are never read, so a DN naming no entry still gets
     * rights, where eDirectory derives them from the tree's ACLs.
     */
    public ExtendedResult processExtendedOperation(InMemoryRequestHandler handler, int messageID,
                                                   ExtendedRequest request)
    {
        try
        {
            ASN1StreamReader reader = new ASN1StreamReader(new ByteArrayInputStream(request.getValue().getValue()));
            DN objectDN = new DN(reader.readString());
            DN trusteeDN = new DN(reader.readString());
            boolean entryRights = ENTRY_RIGHTS.equals(reader.readString());

            int rights;
            if (trusteeDN.equals(adminDN))
            {
                rights = entryRights ? 0x1F : 0x2F;
            }
            else if (trusteeDN.equals(objectDN))
            {
                rights = entryRights ? 0x1 : 0xF;
            }
            else
            {
                rights = entryRights ? 0x1 : 0x3;
            }
            return new ExtendedResult(messageID, ResultCode.SUCCESS, null, null, null, RESPONSE_OID,
                                      new ASN1OctetString(new ASN1Integer(rights).encode()), null);
        }
        catch (Exception e)
        {
            return new ExtendedResult(messageID, ResultCode.PROTOCOL_ERROR, e.getMessage(), null, null, null,
                                      null, null);
        }
    }
}
