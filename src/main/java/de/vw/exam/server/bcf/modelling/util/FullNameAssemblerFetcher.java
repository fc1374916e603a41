/*
 * Computes the full name of one element through a NameAssembler and passes it, with an optional
 * extension text, to the inherited setFullName. The id is kept as an XML string, and the Long
 * constructor converts it with IdUtil.asXML and leaves extendedBy null.
 */
package de.vw.exam.server.bcf.modelling.util;

import de.vw.exam.server.data.design.fullname.FullnameStringBuilder;
import de.vw.exam.server.shared.common.FullNameStringFetcher;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

public class FullNameAssemblerFetcher extends FullNameStringFetcher {

    private final NameAssembler nameAssembler;

    private final String id;
    private final String extendedBy;

    public FullNameAssemblerFetcher(NameAssembler nameAssembler, Long id) {
        this(nameAssembler, IdUtil.asXML(id), null);
    }

    public FullNameAssemblerFetcher(NameAssembler nameAssembler, String toId, String extendedBy) {
        super(null/* IElementNameFetcher */);
        this.nameAssembler = nameAssembler;
        this.id = toId;
        this.extendedBy = extendedBy;

    }

    public void buildFullName() {
        final FullnameStringBuilder builder = new FullnameStringBuilder();
        String name = null;
        // A RuntimeException from the assembler does not propagate. The name is still null when
        // handed to the fallback, which supplies a substitute name and logs the exception.
        try {
            name = nameAssembler.getFullName(id);
        } catch (final RuntimeException e) {
            // fall back to some name and log the failure
            name = FullnameStringBuilder.buildSomeNameAndLogException(builder, name, id, e);
        }
        setFullName(name, extendedBy);
    }

}
