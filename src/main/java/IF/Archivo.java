/*
 * Reads semicolon-separated invoice, debit-note and credit-note text files and maps them onto
 * FacturaCab, NotaDeb and NotaCreCab objects. SepararNombre has to run first: it fills tipo,
 * opcion and numero from nombreArchivo, and every regex starts with those values. The header
 * methods then read the file at path through LeerArchivo. For invoices and credit notes, they
 * repoint path and nombreArchivo at the matching MV detail file in the same folder and fill its
 * line list, returning null when the header or the details are missing. EliminarArchivo deletes a
 * TI/MV pair, and copiarArchivos moves the FAC, ND and NC files between folders.
 */
package IF;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One instance holds the state of a single document pair. The detail readers mutate path and
 * nombreArchivo, so the same object should not be reused for another document without resetting
 * both.
 */
public class Archivo implements IArchivo{
    
    /**
     * Bare file name; SepararNombre parses it, and the detail readers overwrite it with the MV
     * file name.
     */
    public String nombreArchivo;
    /**
     * Full path of the file that LeerArchivo reads; after SepararCabeceraFACMV or
     * SepararCabeceraNCMV it points to the MV file, built with "//" separators.
     */
    public String path;
    /**
     * FAC, ND or NC, as set by SepararNombre.
     */
    public String tipo;
    public String opcion;
    /**
     * Digits only when set by SepararNombre, so tipo+opcion+numero, for example "FACTI123",
     * matches literally inside a regex.
     */
    public String numero;
    public String valor1;
    public String valor2;
    public String valor3;
    

    public void setNombreArchivo(String nombreArchivoin){
        this.nombreArchivo=nombreArchivoin;
    }
    public String getNombreArchivo (){
        return this.nombreArchivo;
    }
    public void setPath(String pathin){
        this.path=pathin;
    }
    public String getPath (){
        return this.path;
    }
    public void setTipo(String tipoin){
        this.tipo=tipoin;
    }
    public String getTipo(){
        return this.tipo;
    }
    
    public void setOpcion(String opcionin){
        this.opcion=opcionin;
    }
    public String getOpcion(){
        return this.opcion;
    }
    public void setNumero(String numeroin){
        this.numero=numeroin;
    }
    /**
     * Returns valor1.
     */
    public String getValor(){
        return this.valor1;
    }
    
    public void setValor1(String valorin){
        this.valor1=valorin;
    }
    public String getValor2(){
        return this.valor2;
    }

    public void setValor2(String valorin){
        this.valor2=valorin;
    }

    public String getValor3(){
        return this.valor3;
    }

    public void setValor3(String valorin){
        this.valor3=valorin;
    }
    @Override
    public FacturaCab SepararCabeceraFACTI(String caracteres){    
        FacturaCab Factura = new FacturaCab();
        // The record must start with the document id taken from the file name, so a record
        // belonging to another document number in the same text is not matched.
        String patron = tipo+opcion+numero;

       // Client name, tax id and address each need at least one non-semicolon character, or the
       // whole record fails to match.
       patron = patron+";(?<nombrecliente>[^;]+)";
        
        patron = patron+";(?<rucrif>[^;]+)";
        
        patron = patron+";(?<direccion>[^;]+)";
        
        patron = patron+";(?<totdesc>[0-9 -\\.]*)?";
        
        patron = patron+";(?<totpagos>[0-9 \\.]*)?";
        
        patron = patron+";(?<totfinal>[0-9 \\.]*)";
        
        patron = patron+";(?<recargo>[0-9 \\.]*)?";
        
        // Here and in some later amount fields the separator itself is optional, so these amounts
        // may follow one another without a semicolon.
        patron = patron+";?(?<porcentajerecargo>[0-9 \\.]*)?";
        
        patron = patron+";?(?<efectivo>[0-9 \\.]*)?";
        
        patron = patron+";(?<cheque>[0-9 \\.]*)?";
        
        patron = patron+";?(?<tarcredito>[0-9 \\.]*)?";
        
        patron = patron+";?(?<tardebito>[0-9 \\.]*)?";
        
        patron = patron+";?(?<notcre>[0-9 \\.]*)?";
        
        patron = patron+";?(?<otraforma>[0-9 \\.]*)?";
        
        // The dv field accepts digits only, possibly none.
        patron = patron+";(?<dv>[0-9]*)?";
        
        patron = patron+";(?<comentario>[^;]+)?";
        
        patron = patron+";(?<vendedor>[^;]*)?";

        patron = patron+";(?<comentario2>[^;]*)?";

        patron = patron+";(?<comentario3>[^;]*)?";

        patron = patron+";(?<comentario4>[^;]*)?";
        
        patron = patron+";(?<comentario5>[^;]*)?";

        patron = patron+";(?<comentario6>[^;]*)?";
        
        patron = patron+";(?<comentario7>[^;]*)?";
        
        patron = patron+";(?<comentario8>[^;]*)?";
        
        patron = patron+";(?<comentario9>[^;]*)?";

        Pattern rx = Pattern.compile(patron);
        
        // LeerArchivo joins lines with no separator, so a record may be split across lines in the
        // file. An unreadable or missing file yields "", which matches nothing.
        Matcher matcher = rx.matcher(LeerArchivo());
        // Every match writes into the same Factura object, so when the text holds several matching
        // records, the last one wins.
        while (matcher.find()) {
            Conversion conversion = new Conversion();
            Factura.setDocumento(tipo+opcion+numero);
            Factura.setNombre(matcher.group("nombrecliente").trim());
            Factura.setRucrif(matcher.group("rucrif").trim());

            Factura.setDireccion(matcher.group("direccion").trim());

            // Conversion turns an empty amount such as "" or "   " into 0 rather than failing.
            Factura.setTotdesc(conversion.StringFloat(matcher.group("totdesc").trim()));
            Factura.setTotpagos(conversion.StringFloat(matcher.group("totpagos").trim()));
            Factura.setTotfinal(conversion.StringFloat(matcher.group("totfinal").trim()));
            Factura.setRecargos(conversion.StringFloat(matcher.group("recargo").trim()));
            Factura.setPorcrecar(conversion.StringFloat(matcher.group("porcentajerecargo").trim()));
            Factura.setEfectivo(conversion.StringFloat(matcher.group("efectivo").trim()));
            Factura.setCheque(conversion.StringFloat(matcher.group("cheque").trim()));
            Factura.setTarcredito(conversion.StringFloat(matcher.group("tarcredito").trim()));
            Factura.setTardebito(conversion.StringFloat(matcher.group("tardebito").trim()));
            Factura.setNotcre(conversion.StringFloat(matcher.group("notcre").trim()));
            Factura.setOtraforma(conversion.StringFloat(matcher.group("otraforma").trim()));
            Factura.setDv(matcher.group("dv").trim());
            Factura.setVendedor(matcher.group("vendedor").trim());
            // An optional group that took no part in the match returns null from group(), hence
            // the checks before trim on the comment fields.
            if(matcher.group("comentario")!=null){
            Factura.setComentario(matcher.group("comentario").trim());
            }
            if(matcher.group("comentario2")!=null){
            Factura.setComentario2(matcher.group("comentario2").trim());
            }
            if(matcher.group("comentario3")!=null){
            Factura.setComentario3(matcher.group("comentario3").trim());
            }
            if(matcher.group("comentario4")!=null){
            Factura.setComentario4(matcher.group("comentario4").trim());
            }
            if(matcher.group("comentario5")!=null){
            Factura.setComentario5(matcher.group("comentario5").trim());
            }
            if(matcher.group("comentario6")!=null){
            Factura.setComentario6(matcher.group("comentario6").trim());
            }
            if(matcher.group("comentario7")!=null){
            Factura.setComentario7(matcher.group("comentario7").trim());
            }
            if(matcher.group("comentario8")!=null){
            Factura.setComentario8(matcher.group("comentario8").trim());
            }
            if(matcher.group("comentario9")!=null){
            Factura.setComentario9(matcher.group("comentario9").trim());
            }
            // The print date is the moment of parsing, not a value from the file.
            Factura.setFecha_impresion(new Date());

        }
        // The documento field is only set inside the loop, so null here means no record matched.
        if(Factura.getDocumento()==null){
            Factura=null;
        }else{
            // Reads the detail file and, as a side effect, leaves path and nombreArchivo pointing
            // at the MV file instead of the TI file.
            SepararCabeceraFACMV(Factura,caracteres);//LLAMO A LA LISTA DE CAB Y DETALLE
            // An invoice with a header but no detail lines is treated the same as a missing one.
            if(Factura.getFacMV().isEmpty() || Factura.getFacMV().size()==0){
                Factura=null;
            }
                
        }
        return Factura;
    }
    @Override
    public void SepararCabeceraFACMV(FacturaCab Factura,String caracteres){
        FacturaDet detalle=new FacturaDet();
        // The detail file id always uses "MV", whatever opcion holds, for example "FACMV123".
        String patron=tipo+"MV"+numero;
        patron=patron+";(?<codigo>[A-Za-z0-9 -.]*)";
        patron=patron+";(?<nombreart>[^;]*)";
        patron=patron+";(?<unidad>[^;]*)";
        patron=patron+";(?<cantidad>[0-9 \\.]*);(?<precio>[0-9 \\.]*);(?<alicuota>[0-9 \\.]*)";
        patron=patron+";(?<descuento>[0-9 \\.]*)";
        // The agrupado flag is exactly one digit; a longer value makes that record fail to match.
        patron=patron+";(?<agrupado>\\d{1})";
        patron=patron+";?(?<isc>[0-9 \\.]*)?";
        patron=patron+";(?<comentario2>[^;]*)?";
        patron=patron+";(?<comentario3>[^;]*)?";
        patron=patron+";(?<comentario4>[^;]*)?";
        patron=patron+";(?<comentario5>[^;]*)?";
        patron=patron+";(?<comentario6>[^;]*)?";
        patron=patron+";(?<comentario7>[^;]*)?";
        patron=patron+";(?<comentario8>[^;]*)?";
        patron=patron+";(?<comentario9>[^;]*)?";
        Pattern rx=Pattern.compile(patron);
        String [] p=getPath().split(Pattern.quote(File.separator));
        String newpath="";
        for(int i=0 ;i<p.length-1; i++){
            newpath=newpath+p[i]+"//";
        }
        
        setPath(newpath+tipo+"MV"+numero+".txt");
        setNombreArchivo(tipo+"MV"+numero+".txt");
        Matcher matches=rx.matcher(LeerArchivo());
        // Any earlier list is replaced, so calling this twice does not duplicate lines.
        Factura.FacMV=new ArrayList<>();
        
        while (matches.find()){
            Conversion conversion=new Conversion();
            detalle=new FacturaDet();
            detalle.setCodigo(matches.group("codigo").trim());
            detalle.setNombreart(matches.group("nombreart").trim());
            detalle.setUnidad(matches.group("unidad").trim());
            detalle.setCantidad(conversion.StringFloat(matches.group("cantidad").trim()));
            // Prints the raw and the converted price of every line to standard output.
            System.out.println("PRECIO DEL ITEM EN EL FILE ARCHIVO");
            System.out.println(matches.group("precio").trim());
            System.out.println(conversion.StringFloat(matches.group("precio").trim()));
            detalle.setPrecio(conversion.StringFloat(matches.group("precio").trim()));
            detalle.setAlicuota(conversion.StringFloat(matches.group("alicuota").trim()));
            detalle.setDescuento(conversion.StringFloat(matches.group("descuento").trim()));
            // StringInt gives 0 for an empty value, but \d{1} already guarantees one digit here.
            detalle.setAgrupado(conversion.StringInt(matches.group("agrupado").trim()));
            detalle.setIsc(conversion.StringFloat(matches.group("isc").trim()));
            detalle.setComentario2(matches.group("comentario2").trim());
            detalle.setComentario3(matches.group("comentario3").trim());
            detalle.setComentario4(matches.group("comentario4").trim());
            detalle.setComentario5(matches.group("comentario5").trim());
            detalle.setComentario6(matches.group("comentario6").trim());
            detalle.setComentario7(matches.group("comentario7").trim());
            detalle.setComentario8(matches.group("comentario8").trim());
            detalle.setComentario9(matches.group("comentario9").trim());
            Factura.FacMV.add(detalle);
        }
    }

    @Override
    public NotaDeb SepararCabeceraNDTI(String caracteres){
        NotaDeb notaDeb=new NotaDeb();
        String patron=tipo+opcion+numero;

        patron=patron+";(?<nombrecliente>[^;]*)";
        
        patron=patron+";(?<rucrif>[^;]*)";
        
        patron=patron+";(?<direccion>[^;]*)";
        
        
        // The nota field is free text; base allows letters, digits, '/', '?', '-' and spaces, as
        // in the inline sample "FAC TI 228187".
        patron=patron+";(?<totneto>[0-9 \\.]*);(?<alicuota>[0-9 \\.]*);(?<nota>[^;]*);(?<base>[A-Za-z/0-9\\?\\- ]*)";//3187.32 ;486.08;DEBITO A VENTA;FAC TI 228187;
        
        patron=patron+";(?<comentario2>[^;]*)?";

        patron=patron+";(?<comentario3>[^;]*)?";

        patron=patron+";(?<comentario4>[^;]*)?";
        
        patron=patron+";(?<comentario5>[^;]*)?";

        patron=patron+";(?<comentario6>[^;]*)?";
        
        patron=patron+";(?<comentario7>[^;]*)?";
        
        patron=patron+";(?<comentario8>[^;]*)?";

        patron=patron+";(?<comentario9>[^;]*)?";



        Pattern rx=Pattern.compile(patron);
        Matcher matches=rx.matcher(LeerArchivo());
        // As with invoices, each match overwrites the same object, so the last matching record is
        // kept.
        while (matches.find()){
            Conversion conversion=new Conversion();
            notaDeb.setDocumento(tipo+opcion+numero);
            notaDeb.setNombre(matches.group("nombrecliente").trim());
            notaDeb.setRucrif(matches.group("rucrif").trim());
            notaDeb.setDireccion(matches.group("direccion").trim());
            notaDeb.setTotneto(conversion.StringFloat(matches.group("totneto").trim()));
            notaDeb.setAlicuota(conversion.StringFloat(matches.group("alicuota").trim()));
            notaDeb.setNota(matches.group("nota").trim());
            notaDeb.setDocbase(matches.group("base").trim());
            notaDeb.setComentario2(matches.group("comentario2").trim());
            notaDeb.setComentario3(matches.group("comentario3").trim());
            notaDeb.setComentario4(matches.group("comentario4").trim());
            notaDeb.setComentario5(matches.group("comentario5").trim());
            notaDeb.setComentario6(matches.group("comentario6").trim());
            notaDeb.setComentario7(matches.group("comentario7").trim());
            notaDeb.setComentario8(matches.group("comentario8").trim());
            notaDeb.setComentario9(matches.group("comentario9").trim());

        }

        if(notaDeb.getDocumento()==null){
            notaDeb=null;
        }
        
        return notaDeb;
    }

    @Override
    public NotaCreCab SepararCabeceraNCTI(String caracteres){

        NotaCreCab notaCre=new NotaCreCab();
        // Credit-note records begin with one digit and a semicolon before the document id. This
        // digit is stored as the note's own tipo and is not the tipo field of this class.
        String patron="(?<tipo>\\d{1});";
        patron=patron+tipo+opcion+numero;
        patron=patron+";(?<nombrecliente>[^;]*)";
        patron=patron+";(?<rucrif>[^;]*)";
        patron=patron+";(?<direccion>[^;]*)";
        
        patron=patron+";(?<totneto>[0-9 \\.]*);(?<alicuota>[0-9 \\.]*);(?<nota>[^;]*);";//3187.32 ;486.08;DEBITO A VENTA;FAC TI 228187;
        // The date must be dd/mm/yyyy with exactly two, two and four digits, as in the sample.
        patron=patron+"(?<dia>[0-9]{2})/(?<mes>[0-9]{2})/(?<anio>[0-9]{4});";//05/02/2018;
        patron=patron+"(?<hora>[0-9]{2}:[0-9]{2});";//18:23;


        // The serial may be empty or made of letters, digits and '?', and its trailing semicolon
        // is required.
        patron=patron+"(?<serial>[A-Za-z0-9\\?]*)?;";//??;
        
        patron=patron+"(?<facturafiscal>[A-Za-z0-9-]*)?;";
        
        patron=patron+"(?<facturasoftware>[A-Za-z0-9-]*)";
        patron=patron+";(?<comentario2>[^;]*)?";

        patron=patron+";(?<comentario3>[^;]*)?";

        patron=patron+";(?<comentario4>[^;]*)?";
        
        patron=patron+";(?<comentario5>[^;]*)?";

        patron=patron+";(?<comentario6>[^;]*)?";
        
        patron=patron+";(?<comentario7>[^;]*)?";
        
        patron=patron+";(?<comentario8>[^;]*)?";

        patron=patron+";(?<comentario9>[^;]*)?";
        
        

        Pattern rx=Pattern.compile(patron);
        Matcher matches=rx.matcher(LeerArchivo());
        while (matches.find()){
            Conversion conversion=new Conversion();
            notaCre.setTipo(matches.group("tipo").trim());
            notaCre.setDocumento(tipo+opcion+numero);
            // Commas are stripped from the client name, for example "PEREZ, JUAN" becomes "PEREZ
            // JUAN".
            notaCre.setNombre(matches.group("nombrecliente").trim().replace(",",""));
            notaCre.setRucrif(matches.group("rucrif").trim());
            notaCre.setDireccion(matches.group("direccion").trim());
            notaCre.setTotneto(conversion.StringFloat(matches.group("totneto").trim()));
            notaCre.setAlicuota(conversion.StringFloat(matches.group("alicuota").trim()));
            notaCre.setNota(matches.group("nota").trim());
            // The date is reordered into ISO form for java.sql.Date.valueOf, for example
            // 05/02/2018 gives "2018-02-05". An impossible date such as month 13 makes valueOf
            // throw.
            notaCre.setFecha(java.sql.Date.valueOf(matches.group("anio").trim()+"-"+matches.group("mes").trim()+"-"+matches.group("dia").trim()));           
            // The time is stored with '-' in place of ':', so "18:23" becomes "18-23".
            notaCre.setHora(matches.group("hora").trim().replace(":", "-"));
            notaCre.setSerial(matches.group("serial").trim());
            notaCre.setFacturafiscal(matches.group("facturafiscal").trim());
            notaCre.setFacturasoftware(matches.group("facturasoftware").trim());
            
            
            
            notaCre.setComentario2(matches.group("comentario2").trim());
            notaCre.setComentario3(matches.group("comentario3").trim());
            notaCre.setComentario4(matches.group("comentario4").trim());
            notaCre.setComentario5(matches.group("comentario5").trim());
            notaCre.setComentario6(matches.group("comentario6").trim());
            notaCre.setComentario7(matches.group("comentario7").trim());
            notaCre.setComentario8(matches.group("comentario8").trim());
            notaCre.setComentario9(matches.group("comentario9").trim());

        }
        if(notaCre.getDocumento()==null){
            notaCre=null;
        }else{
            // As with invoices, this leaves path and nombreArchivo pointing at the MV file.
            SepararCabeceraNCMV(notaCre, caracteres);
            
            // SepararCabeceraNCMV always assigns a list, even in its catch, so this check sees an
            // empty list instead of null when reading failed.
            if(notaCre.getNotCreMV().isEmpty() || notaCre.getNotCreMV().size()==0){
                notaCre=null;
            }
        }
        return notaCre;
    }
    @Override
    public void SepararCabeceraNCMV(NotaCreCab notaCre, String caracteres){
        NotaCreDet notaCreDet=new NotaCreDet();
        String patron=tipo+"MV"+numero;
        patron=patron+";(?<codigo>[A-Za-z0-9 -.]*)";
        patron=patron+";(?<nombreart>[^;]*)";
        patron=patron+";(?<unidad>[^;]*)";
        patron=patron+";(?<cantidad>[0-9 \\.]*);(?<precio>[0-9 \\.]*);(?<alicuota>[0-9 \\.]*)";
        patron=patron+";(?<agrupado>\\d{1})";
        patron=patron+";(?<comentario2>[^;]*)?";
        patron=patron+";(?<comentario3>[^;]*)?";
        patron=patron+";(?<comentario4>[^;]*)?";
        patron=patron+";(?<comentario5>[^;]*)?";
        patron=patron+";(?<comentario6>[^;]*)?";
        patron=patron+";(?<comentario7>[^;]*)?";
        patron=patron+";(?<comentario8>[^;]*)?";
        patron=patron+";(?<comentario9>[^;]*)?";
        
        // Any exception from here on is printed and swallowed. The list is then left empty, so a
        // note with a detail line that fails conversion is not read at all.
        try{
            Pattern rx=Pattern.compile(patron);
            // The folder is rebuilt the same way as in SepararCabeceraFACMV, ending in "//".
            String [] p=getPath().split(Pattern.quote(File.separator));
            String newpath="";
            for(int i=0 ;i<p.length-1; i++){
                newpath=newpath+p[i]+"//";
            }

            setPath(newpath+tipo+"MV"+numero+".txt");
            setNombreArchivo(tipo+"MV"+numero+".txt");
            Matcher matches=rx.matcher(LeerArchivo());
            // The list is replaced before the loop, so a failure part-way leaves no stale lines
            // from an earlier call.
            notaCre.NotCreMV=new ArrayList<>();


            while (matches.find()){
                Conversion conversion=new Conversion();
                notaCreDet=new NotaCreDet();
                notaCreDet.setCodigo(matches.group("codigo").trim());
                notaCreDet.setNombreart(matches.group("nombreart").trim());
                notaCreDet.setUnidad(matches.group("unidad").trim());
                notaCreDet.setCantidad(conversion.StringFloat(matches.group("cantidad").trim()));
                notaCreDet.setPrecio(conversion.StringFloat(matches.group("precio").trim()));
                notaCreDet.setAlicuota(conversion.StringFloat(matches.group("alicuota").trim()));
                notaCreDet.setAgrupado(conversion.StringInt(matches.group("agrupado").trim()));
                notaCreDet.setComentario2(matches.group("comentario2").trim());
                notaCreDet.setComentario3(matches.group("comentario3").trim());
                notaCreDet.setComentario4(matches.group("comentario4").trim());
                notaCreDet.setComentario5(matches.group("comentario5").trim());
                notaCreDet.setComentario6(matches.group("comentario6").trim());
                notaCreDet.setComentario7(matches.group("comentario7").trim());
                notaCreDet.setComentario8(matches.group("comentario8").trim());
                notaCreDet.setComentario9(matches.group("comentario9").trim());

                notaCre.NotCreMV.add(notaCreDet);
            }

        }catch(Exception e){
            System.out.println("EXCEPTION DATA"+e);
            notaCre.NotCreMV=new ArrayList<>();
        }
       
    }

    @Override
    public String LeerArchivo(){
        String retornar="";
        try{
            // The file is decoded as UTF-8 whatever the platform default is.
            BufferedReader bf=new BufferedReader(new InputStreamReader(new FileInputStream(this.path),"utf-8"));
            String temp="";
            String bfread;
            // readLine drops line terminators and nothing is put in their place, so "A;B" followed
            // by "C" on the next line becomes "A;BC".
            while((bfread=bf.readLine())!= null){
                temp=temp+bfread;
            }
            bf.close();
            retornar=temp;
            
        }catch(FileNotFoundException e){
            System.out.println(e.getMessage());
        } catch (IOException ex) {
            Logger.getLogger(Archivo.class.getName()).log(Level.SEVERE, null, ex);
        }
        return retornar;
    }

    @Override
    public void SepararNombre() {
        // For example "FACTI123.txt" gives tipo "FAC", opcion "TI" and numero "123".
        String patron="(?<tipo>(FAC|ND|NC))(?<opcion>(TI|MV))(?<numero>\\d+)";
        Pattern rx=Pattern.compile(patron,Pattern.MULTILINE);
        Matcher matches=rx.matcher(getNombreArchivo());
        // If nothing matches, the three fields keep their previous values; if several matches
        // exist, the last one wins.
        while(matches.find()){
            setTipo(matches.group("tipo"));
            setOpcion(matches.group("opcion"));
            setNumero(matches.group("numero"));       
        }
    }

    @Override
    public void EliminarArchivo() {
        Path path1 = Paths.get(this.path);
        // Resolved as a sibling of the current path, so it works whether path points at the TI or
        // the MV file.
        File fichero = path1.resolveSibling(tipo+"TI"+numero+".txt").toFile();
            boolean delete = fichero.delete();
            if(delete){
                    
                    Path pa=path1.getParent();

                    // This split expects the "//" form produced by the detail readers. With no
                    // "//" in path, newpath stays empty and path becomes the bare MV file name.
                    String [] p=getPath().split("//");
                    String newpath="";
                    for(int i=0 ;i<p.length-1; i++){
                        newpath=newpath+p[i]+"//";
                    }

                    setPath(newpath+tipo+"MV"+numero+".txt");
                    
                    // Uses path1, captured before path was reassigned, so the MV file is looked up
                    // in the original folder.
                    fichero = path1.resolveSibling(tipo+"MV"+numero+".txt").toFile();
                    
                    delete = fichero.delete();
                // The message is printed only when both files were deleted, and it names the TI
                // file.
                if(delete){
                    System.err.println("Archivo Borrado TI :"+this.tipo+"TI"+this.numero+".txt");
                }
            }
    }
    @Override
    public void copiarArchivos(String pathin,String pathout){
        Directorio directorio = new Directorio();//llamo a la clase directorio

        //Hacer un for para cada uno de los archivos FAC ND NC 

        for(Archivo archf:directorio.ListarArchivos(pathin,"FAC")){

            Path origenPathf = FileSystems.getDefault().getPath(archf.path);
            // The destination joins pathout and the file name with a backslash, whatever the
            // platform separator is.
            Path destinoPathf = FileSystems.getDefault().getPath(pathout+"\\"+archf.nombreArchivo);

            try {
                // The source is removed and an existing file of the same name in pathout is
                // overwritten. A failure is printed and the loop goes on with the next file.
                Files.move(origenPathf, destinoPathf, StandardCopyOption.REPLACE_EXISTING);
            }catch (IOException e) {
                System.err.println(e);
            }
        }

        // Same move as above, for the ND files.
        for(Archivo archnd1:directorio.ListarArchivos(pathin,"ND")){

            Path origenPathnd = FileSystems.getDefault().getPath(archnd1.path);
            Path destinoPathnd = FileSystems.getDefault().getPath(pathout+"\\"+archnd1.nombreArchivo);

                try {
                    Files.move(origenPathnd, destinoPathnd, StandardCopyOption.REPLACE_EXISTING);
                }catch (IOException e) {
                    System.err.println(e);
                }
        }

        // Same move as above, for the NC files.
        for(Archivo archnc1:directorio.ListarArchivos(pathin,"NC")){

            Path origenPathnc = FileSystems.getDefault().getPath(archnc1.path);
            Path destinoPathnc = FileSystems.getDefault().getPath(pathout+"\\"+archnc1.nombreArchivo);

                try {
                    Files.move(origenPathnc, destinoPathnc, StandardCopyOption.REPLACE_EXISTING);
                }catch (IOException e) {
                    System.err.println(e);
                }
        }
    
    }
        
    
}
