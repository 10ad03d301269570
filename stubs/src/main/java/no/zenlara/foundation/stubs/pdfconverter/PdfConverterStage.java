/*
 * Stand-in for the outside document converter that made a PDF's offset info and sections for the
 * document view. It makes them itself with pdfbox, from the PDF under its root folder.
 */
package no.zenlara.foundation.stubs.pdfconverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import no.zenlara.foundation.docview.DocViewException;
import no.zenlara.foundation.docview.IContentInfo;
import no.zenlara.foundation.docview.IPipelineStage;
import no.zenlara.foundation.docview.StageOutput;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.springframework.beans.factory.InitializingBean;

/**
 * For the id "&lt;pdf&gt;/offsetinfo" gives the PDF's offset info as text/plain: the words of each
 * page as read, '\' and '&lt;' escaped with '\', each page ended by "&lt;p&gt;". For the id
 * "&lt;pdf&gt;/section.N" gives page N alone as application/pdf. Any other id passes untouched.
 */
public class PdfConverterStage implements IPipelineStage, InitializingBean {

    private static final Pattern DERIVED_ID =
        Pattern.compile("(.+\\.pdf)/(offsetinfo|section\\.(\\d{1,9}))", Pattern.CASE_INSENSITIVE);

    private File m_rootPath = null;

    public void setRootPath(String rootPath) {
        m_rootPath = new File(rootPath);
    }

    public void afterPropertiesSet() {
        if (m_rootPath == null) {
            throw new IllegalStateException("Missing rootPath configuration setting.");
        }
    }

    public StageOutput getStageOutput(Map parameters, IContentInfo contentInfo) throws DocViewException {
        Matcher id = DERIVED_ID.matcher(String.valueOf(parameters.get(PARAM_ID)));
        if (!id.matches()) {
            return null;
        }
        try {
            File pdf = new File(m_rootPath, id.group(1));
            if (!pdf.getCanonicalPath().startsWith(m_rootPath.getCanonicalPath() + File.separator) || !pdf.isFile()) {
                return null;
            }
            try (PDDocument document = PDDocument.load(pdf)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int pages = document.getNumberOfPages();
                if (id.group(3) == null) {
                    PDFTextStripper stripper = new PDFTextStripper();
                    for (int page = 1; page <= pages; page++) {
                        stripper.setStartPage(page);
                        stripper.setEndPage(page);
                        String text = stripper.getText(document).replaceAll("[\\\\<]", "\\\\$0") + "<p>";
                        out.write(text.getBytes(StandardCharsets.UTF_8));
                    }
                    return new StageOutput("text/plain", new ByteArrayInputStream(out.toByteArray()), true);
                }
                int section = Integer.parseInt(id.group(3));
                if (section < 1 || section > pages) {
                    return null;
                }
                for (int page = pages; page >= 1; page--) {
                    if (page != section) {
                        document.removePage(page - 1);
                    }
                }
                document.save(out);
                return new StageOutput("application/pdf", new ByteArrayInputStream(out.toByteArray()), true);
            }
        } catch (IOException e) {
            throw new DocViewException("Unable to convert " + id.group(1), e);
        }
    }
}
