/*
 * Mutable holder for one credit-note header: printer and port, customer data, net total and rate,
 * invoice references, date and time, comment lines, electronic-document fields and a list of
 * NotaCreDet lines. Fields are public and are also reached through getters and setters. IArchivo
 * declares SepararCabeceraNCTI returning this type and SepararCabeceraNCMV taking one together
 * with a text line. IProcesos prints or saves it.
 */
package IF;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NotaCreCab 
{
    
    public String docimpresora;
    public String puerto;
    public String tipo;
    public String documento;
    public String nombre;
    public String rucrif;
    public String direccion;
    /**
     * Amounts here are double, unlike the float amounts in FacturaCab.
     */
    public double totneto;
    public double alicuota;
    public String nota;
    public Date fecha;
    /**
     * Date and time are kept apart: fecha is a Date and hora is a plain String.
     */
    public String hora;
    public String serial;
    /**
     * facturafiscal and facturasoftware are two separate strings, each set on its own and null
     * until then.
     */
    public String facturafiscal;
    public String facturasoftware;
    public String dv;
    /**
     * Starts as an empty list, so getNotCreMV is non-null until setNotaCreMV replaces it. The
     * setter stores the given reference, not a copy.
     */
    public List<NotaCreDet> NotCreMV = new ArrayList<NotaCreDet>();
    /**
     * Comment lines here run from comentario2 to comentario9 only.
     */
    public String comentario2;
    public String comentario3;
    public String comentario4;
    public String comentario5;
    public String comentario6;
    public String comentario7;
    public String comentario8;
    public String comentario9;
    //QR
    public String qr;
    //Protocolo
    public String protocolo;
    //Archivo electrónico
    public String cufe;
    public String recepcion;

    public String getPuerto() {
        return puerto;
    }

    public void setPuerto(String puerto) {
        this.puerto = puerto;
    }
    
    /**
     * Named getDocimpresora here, while FacturaCab exposes its matching field as
     * getDocumentoImpresora.
     */
    public String getDocimpresora() {
        return docimpresora;
    }

    public void setDocimpresora(String docimpresora) {
        this.docimpresora = docimpresora;
    }
    
    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public String getDocumento() {
        return documento;
    }

    public void setDocumento(String documento) {
        this.documento = documento;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getRucrif() {
        return rucrif;
    }

    public void setRucrif(String rucrif) {
        this.rucrif = rucrif;
    }

    public String getDireccion() {
        return direccion;
    }

    public void setDireccion(String direccion) {
        this.direccion = direccion;
    }

    public double getTotneto() {
        return totneto;
    }

    /**
     * String.valueOf on a double gives "150.0" for 150 and "1.25E7" for 12500000, since values of
     * 10^7 and above use exponent form.
     */
    public String getTotnetoString() {
        return String.valueOf(totneto);
    }
    
    public void setTotneto(double totneto) {
        this.totneto = totneto;
    }

    public double getAlicuota() {
        return alicuota;
    }

    public void setAlicuota(double alicuota) {
        this.alicuota = alicuota;
    }
    
    public String getNota() {
        return nota;
    }

    public void setNota(String nota) {
        this.nota = nota;
    }

    public String getComentario2() {
        return comentario2;
    }

    public void setComentario2(String comentario) {
        this.comentario2 = comentario;
    }

    public String getComentario3() {
        return comentario3;
    }

    public void setComentario3(String comentario) {
        this.comentario3 = comentario;
    }

    public String getComentario4() {
        return comentario4;
    }

    public void setComentario4(String comentario) {
        this.comentario4 = comentario;
    }

    public String getComentario5() {
        return comentario5;
    }

    public void setComentario5(String comentario) {
        this.comentario5 = comentario;
    }

    public String getComentario6() {
        return comentario6;
    }

    public void setComentario6(String comentario) {
        this.comentario6 = comentario;
    }

    public String getComentario7() {
        return comentario7;
    }

    public void setComentario7(String comentario) {
        this.comentario7 = comentario;
    }

    public String getComentario8() {
        return comentario8;
    }

    public void setComentario8(String comentario) {
        this.comentario8 = comentario;
    }

    public String getComentario9() {
        return comentario9;
    }

    public void setComentario9(String comentario) {
        this.comentario9 = comentario;
    }
    
    public Date getFecha() {
        return fecha;
    }

    public void setFecha(Date fecha) {
        this.fecha = fecha;
    }

    public String getHora() {
        return hora;
    }

    public void setHora(String hora) {
        this.hora = hora;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getFacturafiscal() {
        return facturafiscal;
    }

    public void setFacturafiscal(String facturafiscal) {
        this.facturafiscal = facturafiscal;
    }
    
    public String getFacturasoftware() {
        return facturasoftware;
    }

    public void setFacturasoftware(String facturasoftware) {
        this.facturasoftware = facturasoftware;
    }

    public List<NotaCreDet> getNotCreMV() {
        return NotCreMV;
    }

    /**
     * The name differs from the getter getNotCreMV, so callers replacing the list must use
     * setNotaCreMV.
     */
    public void setNotaCreMV(List<NotaCreDet> NotCreMV) {
        this.NotCreMV = NotCreMV;
    }

    /**
     * qr, protocolo, cufe and recepcion are plain strings, stored and returned unchanged.
     */
    public String getQr() {
        return qr;
    }
    
    public void setQr(String qr) {
        this.qr = qr;
    }

    public String getProtocolo() {
        return protocolo;
    }

    public void setProtocolo(String protocolo) {
        this.protocolo = protocolo;
    }

    public String getCufe() {
        return cufe;
    }

    public void setCufe(String cufe) {
        this.cufe = cufe;
    }

    public String getRecepcion() {
        return recepcion;
    }

    public void setRecepcion(String recepcion) {
        this.recepcion = recepcion;
    }
    
    public String getDv() {
        return dv;
    }

    public void setDv(String dv) {
        this.dv = dv;
    }
}
