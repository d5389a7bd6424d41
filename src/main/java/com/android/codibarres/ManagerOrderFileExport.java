/*
 * Builds export files for one order from the local database: a semicolon-separated text file and
 * an A4 PDF table, both placed in the directory from Files.getDirectoryMain. Each public method
 * opens the shared DBAdapter, reads the order's lines by the header id and closes it again. It
 * returns the written File, or null on the failures it catches. The text export rewrites pallet
 * and layer lines as box lines, while the PDF keeps each line's type and shows derived box and
 * unit totals.
 */
package com.android.codibarres;

import android.content.Context;
import android.database.Cursor;

import com.android.codibarres_ddbb.DBAdapter;
import com.android.codibarres_ddbb.Product;
import com.android.codibarres_ddbb.ProductOrder;
import com.android.utils.Files;
import com.android.utils.StringUtils;
import com.android.utils.UnidadLiteral;
import com.itextpdf.io.font.constants.StandardFonts;
import com.itextpdf.kernel.colors.ColorConstants;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.font.PdfFontFactory;
import com.itextpdf.kernel.geom.PageSize;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfWriter;
import com.itextpdf.layout.Document;
import com.itextpdf.layout.element.Cell;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.element.Table;
import com.itextpdf.layout.properties.TextAlignment;
import com.itextpdf.layout.properties.UnitValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ManagerOrderFileExport {
    Context context;
    /**
     * Created once here, then opened and closed inside each export call.
     */
    DBAdapter dba;

    public ManagerOrderFileExport(Context context) {
        this.context = context;
        dba = new DBAdapter(context);
    }

    /**
     * Layout: a header line with account code, date, time, observations, line count, then one
     * line per product with ean, quantity, type and notes. Every field ends in ';' and every line
     * in CRLF.
     */
    public File createFileInvoiceTxt(String idCabeceraPedido, String codigoCuenta, Date fecha, String observacionesPedido) {
        dba.open();

        // The name depends only on the account and a per-second timestamp. Two exports for the
        // same account in the same second give the same file, which FileOutputStream then
        // overwrites.
        String fileName = createFileNameExport(codigoCuenta, fecha);
        File file = getFileExport(context, fileName);
        if (file == null) {
            return null;
        }

        // Taken from the database for the header row, not counted in the loop below.
        int totalLin = dba.totalProductosPedido(idCabeceraPedido);

        final String COL_SEPARATOR = ";";
        // The separator sits inside the pattern, so one format call yields ddMMyyyy;HHmmss and
        // fills both the date and the time columns.
        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy" + COL_SEPARATOR + "HHmmss", new Locale("ES"));

        // Semicolons in the observations become commas to keep the column count; other fields are
        // written as they are.
        StringBuilder line = new StringBuilder(codigoCuenta + COL_SEPARATOR + sdf.format(fecha) + COL_SEPARATOR + observacionesPedido.replace(COL_SEPARATOR, ",") + COL_SEPARATOR + totalLin + COL_SEPARATOR);
        line.append("\r\n");

        Cursor cursor = dba.findProductosPedido(idCabeceraPedido);

        // isAfterLast is true for an empty cursor, so an order with no lines writes only the
        // header row.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String ean = cursor.getString(2);
            // Column 3 holds the quantity, whole or decimal (2.5 kg). A parse failure throws out of
            // this method, outside the try below.
            double cantidad = Double.parseDouble(cursor.getString(3));
            String tipo = cursor.getString(4);
            String observaciones = cursor.getString(5);

            // Pallet and layer lines become box lines: the type is set to C and the quantity is
            // replaced by the integer in column 6, with 0 as the default. Example: a P line of 1.5
            // with 60 in column 6 is written as 60;C.
            if ("P".equals(tipo)) { //paleta
                tipo = "C"; //caja
                cantidad = dba.getIntValue(cursor, 6, 0);
            }
            if ("L".equals(tipo)) { //capa
                tipo = "C"; //caja
                cantidad = dba.getIntValue(cursor, 6, 0);
            }

            line.append(ean).append(COL_SEPARATOR).append(StringUtils.formatQuantity(cantidad)).append(COL_SEPARATOR).append(tipo).append(COL_SEPARATOR).append(observaciones).append(COL_SEPARATOR).append("\r\n");

            cursor.moveToNext();
        }
        cursor.close();

        // The database is closed before the write, so a failed write still leaves it released.
        dba.close();

        try {
            FileOutputStream stream = new FileOutputStream(file);
            PrintWriter printWriter = new PrintWriter(stream);
            // println adds the system line separator after the final CRLF, so the file ends with
            // one extra line break.
            printWriter.println(line);
            printWriter.flush();
            printWriter.close();
            stream.close();

            return file;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public File createFileInvoicePDF(String idCabeceraPedido,
                                     String numeroPedido,
                                     String codigoCuenta,
                                     String nombreCliente,
                                     Date fechaPedido,
                                     String observacionesPedido) {
        try {
            dba.open();

            // One entry per product in the order; each line's quantity and type come from a
            // separate findProductoPedido lookup in the loop.
            List<Product> productosPedido = new ArrayList<>(dba.findPedidoProductos(idCabeceraPedido));
            SimpleDateFormat sdf = new SimpleDateFormat("E',' dd'.'MM'.'yyyy HH':'mm':'ss", new Locale("ES"));
            String fechaFormateada = sdf.format(fechaPedido);

            // Crear archivo PDF
            String fileName = numeroPedido + ".pdf";
            File file = getFileExport(context, fileName);
            if (file == null) return null;
            if (file.exists() && !file.delete()) return null;

            // Crear PDF usando iText
            PdfWriter writer = new PdfWriter(file);
            PdfDocument pdfDoc = new PdfDocument(writer);
            pdfDoc.setDefaultPageSize(PageSize.A4);
            Document document = new Document(pdfDoc);

            PdfFont fontBold = PdfFontFactory.createFont(StandardFonts.HELVETICA_BOLD);
            PdfFont fontNormal = PdfFontFactory.createFont(StandardFonts.HELVETICA);

            // --- Cabecera ---
            Paragraph titulo = new Paragraph("Detalle de Pedido")
                    .setFont(fontBold)
                    .setFontSize(20)
                    .setTextAlignment(TextAlignment.CENTER)
                    .setMarginBottom(10);
            document.add(titulo);

            Paragraph infoLine = new Paragraph()
                    .setFont(fontNormal)
                    .setFontSize(12)
                    .add("Referencia: " + numeroPedido + "   |   Fecha: " + fechaFormateada)
                    .setMarginBottom(4);
            document.add(infoLine);

            if (observacionesPedido != null && !observacionesPedido.isEmpty()) {
                Paragraph obs = new Paragraph("Observaciones: " + observacionesPedido)
                        .setFont(fontNormal)
                        .setFontSize(12)
                        .setMarginBottom(10);
                document.add(obs);
            }

            Paragraph clienteTitulo = new Paragraph("Datos del Cliente")
                    .setFont(fontBold)
                    .setFontSize(14)
                    .setMarginBottom(4);
            document.add(clienteTitulo);

            Paragraph clienteInfo = new Paragraph()
                    .setFont(fontNormal)
                    .setFontSize(12)
                    .add("Código: " + codigoCuenta + "   |   Nombre: " + nombreCliente)
                    .setMarginBottom(10);
            document.add(clienteInfo);

            // --- Tabla de líneas ---
            Paragraph lineasTitulo = new Paragraph("Detalle de Productos (" + productosPedido.size() + " líneas de pedido)")
                    .setFont(fontBold)
                    .setFontSize(14)
                    .setMarginBottom(5);
            document.add(lineasTitulo);

            Table table = createTableWithHeader();

            // eanValid is true when dba.findEAN returns a row. It decides whether units per box
            // and the pallet or base quantity are shown.
            for (Product p : productosPedido) {
                Cursor cursorEan = dba.findEAN(p.ean);
                boolean eanValid = cursorEan.getCount() > 0;

                ProductOrder pedido = dba.findProductoPedido(idCabeceraPedido, p.ean);
                String cantidad;
                String totalUnidades;
                String observaciones;
                String uCajas = "";

                if (pedido != null) {
                    String tipo = pedido.getTipo();
                    double cajas = pedido.getCantidad();
                    int cantidadCajas = pedido.getTotalCajas();
                    int cantidadUnidades = pedido.getTotalUds();

                    // Units per box use integer division. Example: 25 units in 2 boxes shows 12.
                    // Zero boxes leaves the column empty and skips the division; an unknown EAN
                    // also leaves it empty.
                    if (cantidadCajas != 0) {
                        uCajas = eanValid ? String.valueOf(cantidadUnidades / cantidadCajas) : "";
                    }

                    // P and L lines show the box count, followed, for a known EAN, by the ordered
                    // quantity with the pallet or base word. Example: 40 boxes ordered as 0.5
                    // pallets shows 40 boxes and then 0.5 with the pallet word in brackets.
                    if ("P".equals(tipo)) {
                        cantidad = cantidadCajas + " " + UnidadLiteral.caja.toPlural(cantidadCajas) + (eanValid ? " (" + StringUtils.formatQuantity(cajas) + " " + UnidadLiteral.pale.toPlural(cajas) + ")" : "");
                        totalUnidades = cantidadUnidades + " " + UnidadLiteral.ud.toPlural(cantidadUnidades);
                    } else if ("L".equals(tipo)) {
                        cantidad = cantidadCajas + " " + UnidadLiteral.caja.toPlural(cantidadCajas) + (eanValid ? " (" + StringUtils.formatQuantity(cajas) + " " + UnidadLiteral.base.toPlural(cajas) + ")" : "");
                        totalUnidades = cantidadUnidades + " " + UnidadLiteral.ud.toPlural(cantidadUnidades);
                    } else if ("C".equals(tipo)) {
                        cantidad = cantidadCajas + " " + UnidadLiteral.caja.toPlural(cantidadCajas);
                        totalUnidades = eanValid ? cantidadUnidades + " " + UnidadLiteral.ud.toPlural(cantidadUnidades) : cantidadCajas + " " + UnidadLiteral.caja.toPlural(cantidadCajas);
                    } else if ("U".equals(tipo)) {
                        // For U lines, column 4 of the EAN row picks the wording: K gives pieces
                        // and anything else gives units. An unknown EAN leaves the type empty, so
                        // it gets unit wording.
                        String type = "";
                        if (cursorEan.moveToFirst()) {
                            type = dba.getStringValue(cursorEan, 4, "");//type
                        }
                        if (type.equals("K")) {
                            cantidad = cantidadUnidades + " " + UnidadLiteral.pieza.toPlural(cantidadUnidades);
                            totalUnidades = cantidadUnidades + " " + UnidadLiteral.pieza.toPlural(cantidadUnidades);
                        } else {
                            cantidad = cantidadUnidades + " " + UnidadLiteral.unidad.toPlural(cantidadUnidades);
                            totalUnidades = cantidadUnidades + " " + UnidadLiteral.ud.toPlural(cantidadUnidades);
                        }
                    } else if ("K".equals(tipo)) {
                        // K lines show the ordered quantity itself as kilos in both columns.
                        cantidad = StringUtils.formatQuantity(cajas) + " " + UnidadLiteral.kilo.toPlural(cajas);
                        totalUnidades = StringUtils.formatQuantity(cajas) + " kg";
                    } else {
                        // Any other type, like a product with no order line, shows 0 uds.
                        cantidad = totalUnidades = "0 uds";
                    }

                    observaciones = pedido.getObservaciones();
                } else {
                    cantidad = totalUnidades = "0 uds";
                    observaciones = "";
                }
                // Closed on each pass, after the U branch has read the type from it.
                cursorEan.close();

                // Seven cells per product, added in the same order as the seven header columns.
                table.addCell(new Cell().add(new Paragraph(p.ean).setFont(fontNormal).setFontSize(10).setTextAlignment(TextAlignment.CENTER)));
                table.addCell(new Cell().add(new Paragraph(p.codigo).setFont(fontNormal).setFontSize(10).setTextAlignment(TextAlignment.CENTER)));
                table.addCell(new Cell().add(new Paragraph(p.desc).setFont(fontNormal).setFontSize(10).setTextAlignment(TextAlignment.LEFT)));
                table.addCell(new Cell().add(new Paragraph(cantidad).setFont(fontNormal).setFontSize(10).setTextAlignment(TextAlignment.CENTER)));
                table.addCell(new Cell().add(new Paragraph(uCajas).setFont(fontNormal).setFontSize(10).setTextAlignment(TextAlignment.CENTER)));
                table.addCell(new Cell().add(new Paragraph(totalUnidades).setFont(fontNormal).setFontSize(10).setTextAlignment(TextAlignment.CENTER)));
                table.addCell(new Cell().add(new Paragraph(observaciones).setFont(fontNormal).setFontSize(10).setTextAlignment(TextAlignment.LEFT)));
            }

            document.add(table);

            // Pie
            Paragraph pie = new Paragraph("Gracias por su compra")
                    .setFont(fontBold)
                    .setFontSize(12)
                    .setFontColor(ColorConstants.DARK_GRAY)
                    .setTextAlignment(TextAlignment.CENTER)
                    .setMarginTop(15);
            document.add(pie);

            // Closing the Document also closes the PdfDocument and its writer, which completes the
            // file.
            document.close();

            dba.close();
            return file;
        } catch (IOException e) {
            // Only IOException is caught here; it closes the database and returns null.
            e.printStackTrace();
            dba.close();
            return null;
        }
    }

    private Table createTableWithHeader() {
        // Relative widths that add up to 100, one for each header below.
        Table table = new Table(UnitValue.createPercentArray(new float[]{20, 11, 23, 12, 7, 12, 15}));
        table.setWidth(UnitValue.createPercentValue(100));

        String[] headers = {"EAN", "Cod. Art.", "Descripción", "Cantidad", "U/C", "Total", "Observaciones"};
        // addHeaderCell builds the header row, which iText repeats on each page the table spans.
        for (String h : headers) {
            table.addHeaderCell(new Cell()
                    .add(new Paragraph(h))
                    .setBackgroundColor(ColorConstants.LIGHT_GRAY)
                    .setTextAlignment(TextAlignment.CENTER));
        }
        return table;
    }

    /**
     * Only builds the path and creates nothing on disk. Null comes back only if
     * Files.getDirectoryMain throws.
     */
    private File getFileExport(Context context, String fileName) {
        try {
            File directory = Files.getDirectoryMain(context);

            File file = new File(directory, fileName);

            return file;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private String createFileNameExport(String codigoCuenta,
                                        Date fecha) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", new Locale("ES"));
        // The replacements also strip '-', ':' and spaces from codigoCuenta. Example: "A-1" gives
        // pedido_A1_yyyyMMdd_HHmmss.txt.
        String fileName = String.format("pedido_%s_%s.txt",
                codigoCuenta,
                sdf.format(fecha))
                .replace("-", "")
                .replace(":", "")
                .replace(" ", "");

        return fileName;
    }
}
