/*
 * Mutable holder for one invoice header: customer data, totals, amounts per payment method,
 * comment lines, electronic-document fields and the list of FacturaDet lines. Fields are public
 * and are also reached through getters and setters. DataRun.saveF reads those getters to build the
 * stored entity. Several float amounts also have String variants built with String.valueOf for
 * text output.
 */
package IF;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FacturaCab 
{
    
    /**
     * Exposed as getDocumentoImpresora, which DataRun writes into both fiscal number fields of the
     * stored invoice.
     */
    public String docimpresora;
    public String puerto;
    public String documento;
    public String nombre;
    public String rucrif;
    public String direccion;
    /**
     * Amounts are float, which keeps about seven significant digits, so 12345678.9 is held as
     * 12345679.0.
     */
    public float totdesc;
    public float totpagos;
    public float totfinal;
    public float recargos;
    public float porcrecar;
    public float efectivo;
    public Date fecha;
    public float cheque;
    public float tarcredito;
    public float tardebito;
    public float notcre;
    public float otraforma;
    public String dv;
    /**
     * Starts as an empty list, so getFacMV returns non-null until setFacMV replaces it. DataRun
     * streams it to create one stored item per element.
     */
    public List<FacturaDet> FacMV = new ArrayList<FacturaDet>();
    public String vendedor;
    //fecha en la que la factura se imprimio
    private Date fecha_impresion;
    //comentarios de las facturas
    public String comentario;
    /**
     * With comentario, these make nine free-text lines, each null until set.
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
    /**
     * qr, protocolo, cufe and recepcion are only stored and returned here; DataRun copies none of
     * them to the entity.
     */
    public String recepcion;

    public String getPuerto() {
        return puerto;
    }

    public void setPuerto(String puerto) {
        this.puerto = puerto;
    }
    
    /**
     * The accessor name differs from the field docimpresora, and callers such as DataRun use this
     * name.
     */
    public String getDocumentoImpresora() {
        return docimpresora;
    }

    public void setDocumentoImpresora(String docimpresora) {
        this.docimpresora = docimpresora;
    }
    
    public String getDocumento() {
        return documento;
    }

    public void setDocumento(String documento) {
        this.documento = documento;
    }

    public Date getFecha() {
        return fecha;
    }

    public void setFecha(Date fecha) {
        this.fecha = fecha;
    }

    public Date getFecha_impresion() {
        return fecha_impresion;
    }

    public void setFecha_impresion(Date fecha_impresion) {
        this.fecha_impresion = fecha_impresion;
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

    /**
     * String.valueOf on a float gives the shortest decimal that identifies it. For example, 15.5f
     * gives "15.5" and 100f gives "100.0", and values of 10^7 or more switch to exponent form such
     * as "1.0E7". The other String getters below behave the same way.
     */
    public String getTotdescString() {
        return String.valueOf(totdesc);
    }    
    
    public float getTotdesc() {
        return totdesc;
    }

    public void setTotdesc(float totdesc) {
        this.totdesc = totdesc;
    }

    public String getTotpagosString() {
        return String.valueOf(totpagos);
    }
    
    public float getTotpagos() {
        return totpagos;
    }

    public void setTotpagos(float totpagos) {
        this.totpagos = totpagos;
    }

    public float getTotfinal() {
        return totfinal;
    }

    public void setTotfinal(float totfinal) {
        this.totfinal = totfinal;
    }

    public float getRecargos() {
        return recargos;
    }

    public void setRecargos(float recargos) {
        this.recargos = recargos;
    }

    public float getPorcrecar() {
        return porcrecar;
    }
        
    public String getPorcrecarString() {
        return String.valueOf(porcrecar);
    }

    public void setPorcrecar(float porcrecar) {
        this.porcrecar = porcrecar;
    }

    public float getEfectivo() {
        return efectivo;
    }
   
    public String getEfectivoString() {
        return String.valueOf(efectivo);
    }
    public void setEfectivo(float efectivo) {
        this.efectivo = efectivo;
    }

    public float getCheque() {
        return cheque;
    }
     
    public String getChequeString() {
        return String.valueOf(cheque);
    }

    public void setCheque(float cheque) {
        this.cheque = cheque;
    }

    public float getTarcredito() {
        return tarcredito;
    }

     public String getTarcreditoString() {
        return String.valueOf(tarcredito);
    }

    public void setTarcredito(float tarcredito) {
        this.tarcredito = tarcredito;
    }

    public float getTardebito() {
        return tardebito;
    }

    public String getTardebitoString() {
        return String.valueOf(tardebito);
    }

    public void setTardebito(float tardebito) {
        this.tardebito = tardebito;
    }

    public float getNotcre() {
        return notcre;
    }

    public String getNotcreString() {
        return String.valueOf(notcre);
    }

    public void setNotcre(float notcre) {
        this.notcre = notcre;
    }

    public float getOtraforma() {
        return otraforma;
    }
     
    public String getOtraformaString() {
        return String.valueOf(otraforma);
    }

    public void setOtraforma(float otraforma) {
        this.otraforma = otraforma;
    }

    public String getDv() {
        return dv;
    }

    public void setDv(String dv) {
        this.dv = dv;
    }

    public String getVendedor() {
        return vendedor;
    }

    public void setVendedor(String vendedor) {
        this.vendedor = vendedor;
    }
        
    public String getComentario() {
        return comentario;
    }

    public void setComentario(String comentario) {
        this.comentario = comentario;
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

    /**
     * Returns the stored list itself, so adding to it changes this invoice's lines directly.
     */
    public List<FacturaDet> getFacMV() {
        return FacMV;
    }

    /**
     * Stores the given reference as is. Passing null makes DataRun.saveF throw when it streams the
     * lines.
     */
    public void setFacMV(List<FacturaDet> FacMV) {
        this.FacMV = FacMV;
    }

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
}
