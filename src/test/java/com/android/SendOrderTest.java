/*
 * Exercises the order-sending screen against servers on this machine. Before each test, a fresh
 * GreenMail SMTP server starts and the catalogue gets mail and share parameters plus two order
 * lines. Each test then opens ActivityEnviarPedido for order "1" and clicks through its confirm
 * dialogs. Because sending runs off the main thread, results are polled with waitUntil and then
 * read from received mails, the share folder and database counters. The normal role sends one text
 * mail, while the cash role checks client fields, writes a PDF to the share and mails both the
 * client and billing.
 */
package com.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.android.codibarres.ActivityEnviarPedido;
import com.android.codibarres.ActivityParametros;
import com.android.codibarres_ddbb.DBAdapter;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfReader;
import com.itextpdf.kernel.pdf.canvas.parser.PdfTextExtractor;
import com.ralvolin.gestionproductos.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

/**
 * Sending an order: the mail goes to a real SMTP server on this machine (GreenMail), the cash
 * role's PDF to the SMB share "pedidos" that scripts/smb-share.sh starts on this machine.
 */
public class SendOrderTest extends AppTest {

    /**
     * The system property pvm.share.dir can point this at the folder the SMB server exports;
     * printed PDFs are looked up here by order code.
     */
    static final File SHARE = new File(System.getProperty("pvm.share.dir", "/srv/pvm-share"));
    private GreenMail smtp;
    private DBAdapter dba;
    /**
     * One instant per test, sent to the activity as the "fecha" extra in milliseconds. It is
     * reused to build expected names, so both sides format the same time.
     */
    private final Date fecha = new Date();

    @Before
    public void startServers() {
        // The port of this setup is also stored as sEmailPort below, which is how the app reaches
        // this server.
        smtp = new GreenMail(ServerSetupTest.SMTP);
        smtp.start();
        online();
        dba = catalogue();
        dba.createParametro("sEmail", "pedidos@pvm.test");
        dba.createParametro("sEmailHost", "127.0.0.1");
        dba.createParametro("sEmailPort", String.valueOf(ServerSetupTest.SMTP.getPort()));
        dba.createParametro("sEmailFrom", "app@pvm.test");
        dba.createParametro("sEmailFromName", "Pedido Via Movil");
        dba.createParametro("sEmailPwd", "");
        dba.createParametro("sEmailSubject", "Pedido");
        dba.createParametro("shareFolderHost", "127.0.0.1");
        dba.createParametro("shareFolderUser", "pvm");
        dba.createParametro("shareFolderPassword", "pvm");
        dba.createParametro("shareFolderDomain", "");
        dba.createParametro("shareFolderName", "pedidos");
        // Two lines with units "C" and "K"; the second has a note and a decimal quantity, which
        // later appears as "2.5" in the text file and as "2.5 kilos" in the PDF.
        dba.addPedidoProducto("08410000000012", 3, "C", "");
        dba.addPedidoProducto("08410000000029", 2.5, "K", "en lonchas");
    }

    @After
    public void stopServers() {
        smtp.stop();
    }

    private ActivityEnviarPedido open() {
        Intent intent = new Intent().putExtra("sNumPedido", "1").putExtra("fecha", fecha.getTime());
        // The component uses the application id, which differs from the Java package of the
        // activity.
        intent.setClassName("com.ralvolin.gestionproductos", ActivityEnviarPedido.class.getName());
        return Robolectric.buildActivity(ActivityEnviarPedido.class, intent).setup().get();
    }

    /**
     * For buttons that ask for confirmation: clicks, then accepts the latest dialog, which must be
     * an AlertDialog.
     */
    private static void press(ActivityEnviarPedido activity, int button) {
        activity.findViewById(button).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static void set(ActivityEnviarPedido activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    private static String text(Object part) throws Exception {
        // Removing "=\r\n" joins quoted-printable soft line breaks, so a long line can be matched
        // at its start.
        return GreenMailUtil.getBody((javax.mail.Part) part).replace("=\r\n", "");
    }

    /** The share has the whole file once its end-of-file mark has arrived. */
    private static boolean complete(File pdf) {
        try {
            // ISO-8859-1 maps every byte to one char. A file still being copied lacks the trailing
            // %%EOF, and a read error also counts as incomplete, so the waiting loop simply
            // retries.
            return pdf.exists() && new String(java.nio.file.Files.readAllBytes(pdf.toPath()), "ISO-8859-1").trim().endsWith("%%EOF");
        } catch (java.io.IOException e) {
            return false;
        }
    }

    private static String pdfText(File pdf) throws Exception {
        try (PdfDocument doc = new PdfDocument(new PdfReader(pdf))) {
            // Only the first page is extracted, so checked text must appear there.
            return PdfTextExtractor.getTextFromPage(doc.getPage(1));
        }
    }

    @Test
    public void normalRoleMailsTheTxtOrderAndMarksItSent() throws Exception {
        ActivityEnviarPedido activity = open();
        set(activity, R.id.lExportPedido_etObservaciones, "Por la tarde");
        press(activity, R.id.btnEvniarPedido);
        waitUntil(() -> activity.getString(R.string.msg_PedidoEnviado).equals(ShadowToast.getTextOfLatestToast()), 20000);

        MimeMessage mail = smtp.getReceivedMessages()[0];
        assertEquals("pedidos@pvm.test", mail.getAllRecipients()[0].toString());
        // The name is built as "pedido_" plus client code 15 plus the order instant as
        // yyyyMMdd_HHmmss plus ".txt". Locale.ROOT keeps the digits ASCII.
        String name = "pedido_15_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(fecha) + ".txt";
        assertEquals("Pedido - " + name + " [PVM b66]", mail.getSubject());
        Multipart parts = (Multipart) mail.getContent();
        assertEquals(name, parts.getBodyPart(1).getFileName());
        // The header holds client code, date and time as ddMMyyyy;HHmmss, the typed remarks and
        // the line count 2, with CRLF after each line. trim drops the final CRLF, so it is added
        // back before comparing.
        String header = "15;" + new SimpleDateFormat("ddMMyyyy;HHmmss", Locale.ROOT).format(fecha) + ";Por la tarde;2;\r\n";
        assertEquals(header + "08410000000012;3;C;;\r\n08410000000029;2.5;K;en lonchas;\r\n", GreenMailUtil.getBody(parts.getBodyPart(1)).trim() + "\r\n");
        // A successful send flags the order and moves both sNumPedido and order_counter from 1 to
        // 2.
        assertTrue(dba.bPedidoEnviado("1"));
        assertEquals("2", dba.getParametro("sNumPedido"));
        assertEquals("2", dba.getParametro("order_counter"));
    }

    @Test
    public void failedMailLeavesTheOrderUnsent() throws Exception {
        // With SMTP down, the send fails; the order stays unsent and its number stays 1.
        smtp.stop();
        ActivityEnviarPedido activity = open();
        press(activity, R.id.btnEvniarPedido);
        waitUntil(() -> activity.getString(R.string.errorEnvioPedido).equals(ShadowToast.getTextOfLatestToast()), 20000);
        assertFalse(dba.bPedidoEnviado("1"));
        assertEquals("1", dba.getParametro("sNumPedido"));
    }

    @Test
    public void cashRoleRefusesMissingClientDataAndMalformedEmail() {
        dba.createParametro("sRolCliente", "cash");
        ActivityEnviarPedido activity = open();
        // Fields are checked in the order code, name, email, and each click stops at the first
        // failure. No confirm dialog is ever opened, as the final assertNull shows.
        activity.findViewById(R.id.btnEvniarPedido).performClick();
        assertEquals("El código cliente esta vacio", ShadowToast.getTextOfLatestToast());
        set(activity, R.id.editClientCode, "C77");
        activity.findViewById(R.id.btnEvniarPedido).performClick();
        assertEquals("El nombre de cliente esta vacio", ShadowToast.getTextOfLatestToast());
        set(activity, R.id.editClientCName, "Bar Pepe");
        set(activity, R.id.editEmail, "pepe@bar");
        activity.findViewById(R.id.btnEvniarPedido).performClick();
        assertEquals(activity.getString(R.string.error_invalid_email), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void cashRolePrintsThePdfToTheShareMailsTheClientAndBilling() throws Exception {
        dba.createParametro("sRolCliente", "cash");
        // Order code: the order date as yyyyMMdd, client 15, and the counter padded to five
        // digits, here 00001. The PDF is named after it.
        String code = new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(fecha) + "-15-00001";
        File printed = new File(SHARE, code + ".pdf");
        // Deleting a leftover PDF keeps complete() from accepting a file from an earlier run.
        printed.delete();
        ActivityEnviarPedido activity = open();
        set(activity, R.id.editClientCode, "C77");
        set(activity, R.id.editClientCName, "Bar Pepe");
        set(activity, R.id.editEmail, "pepe@bar.test");
        press(activity, R.id.btnEvniarPedido);
        // All four conditions are awaited together, since the mails, the database flag and the
        // share copy finish separately.
        waitUntil(() -> smtp.getReceivedMessages().length == 2 && dba.bPedidoEnviado("1") && complete(printed), 30000);

        assertTrue(pdfText(printed).contains("Nombre: Bar Pepe"));
        assertTrue(pdfText(printed).contains("2.5 kilos"));
        MimeMessage client = smtp.getReceivedMessages()[0];
        assertEquals("pepe@bar.test", client.getAllRecipients()[0].toString());
        assertEquals(code + ".pdf", ((Multipart) client.getContent()).getBodyPart(1).getFileName());
        MimeMessage billing = smtp.getReceivedMessages()[1];
        assertTrue(text(((Multipart) billing.getContent()).getBodyPart(1)).startsWith("C77;"));
        // The call returns the code already stored for order "1", not a new one built from its
        // other arguments. This shows the send saved the code.
        assertEquals(code, dba.createCodPedidoIfNotExist("1", "15", new Date(), "9"));
    }

    @Test
    public void resendsAndReprintOfASentCashOrder() throws Exception {
        dba.createParametro("sRolCliente", "cash");
        String code = "20260101-15-00004";
        // Marking order 1 as sent with a fixed code beforehand makes the screen offer resending
        // and reprinting.
        dba.sendPedido("1", fecha, "", code, "C77", "Bar Pepe", "");
        File printed = new File(SHARE, code + ".pdf");
        printed.delete();
        ActivityEnviarPedido activity = open();

        press(activity, R.id.btnForwardText);
        waitUntil(() -> smtp.getReceivedMessages().length == 1, 20000);
        assertArrayEquals(new String[]{"pedidos@pvm.test"}, new String[]{smtp.getReceivedMessages()[0].getAllRecipients()[0].toString()});

        // Without a valid client email, only the error toast appears and no dialog opens, so a
        // plain click is used.
        activity.findViewById(R.id.btnForwardClient).performClick();
        assertEquals(activity.getString(R.string.error_invalid_email), ShadowToast.getTextOfLatestToast());
        set(activity, R.id.editEmail, "pepe@bar.test");
        press(activity, R.id.btnForwardClient);
        waitUntil(() -> smtp.getReceivedMessages().length == 2, 20000);
        assertEquals(code + ".pdf", ((Multipart) smtp.getReceivedMessages()[1].getContent()).getBodyPart(1).getFileName());

        press(activity, R.id.btnTransferPdf);
        waitUntil(() -> complete(printed), 20000);
        assertTrue(pdfText(printed).contains(code));
        // Resending and reprinting leave the order number where it was.
        assertEquals("2", dba.getParametro("sNumPedido"));
    }

    private static String testConnection(String host, String password) throws Exception {
        ActivityParametros activity = Robolectric.buildActivity(ActivityParametros.class).setup().get();
        ((EditText) activity.findViewById(R.id.editHost)).setText(host);
        ((EditText) activity.findViewById(R.id.editPassword)).setText(password);
        // Clearing earlier toasts makes the wait below end only on this click's own result.
        ShadowToast.reset();
        activity.findViewById(R.id.btnTestConnection).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null, 20000);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void testConnectionReportsSuccessRefusalAndBadCredentials() throws Exception {
        dba.createParametro("sRolCliente", "cash");
        assertEquals("Conexion Exitosa", testConnection("127.0.0.1", "pvm"));
        assertEquals("Conexión rechazada.. Puede que las credenciales sean incorrectas", testConnection("127.0.0.1", "mala"));
        assertEquals("Conexión rechazada. No se encuentra el servidor remoto", testConnection("127.0.0.2", "pvm"));
        // A successful connection test leaves this file on the share.
        assertTrue(new File(SHARE, "YYMMDD-00000-001.pdf").exists());
    }
}
