/*
 * Keeps the app's local data in an on-device SQLite database with five tables: a token, the client
 * profile, delivery addresses, products and orders. A caller builds a BaseDatos with a Context,
 * calls open to get a writable connection, and then uses the create, load, update and delete
 * methods. Each of these runs a single statement on that shared connection, and the caller calls
 * close at the end. The nested helper creates the tables the first time the database file is
 * opened and rebuilds them when the version number rises. Every column is stored as text and no
 * table declares a key.
 */
package com.ralrivia.nightstorejj;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class BaseDatos {
    public static final String TAG = "BaseDatos";

    public static final String NombreBD = "bdnightstore";
    /**
     * Raising this number makes the helper's onUpgrade run on the next open, which drops and
     * recreates every table and so discards all stored rows.
     */
    public static final int VersionBD = 1;

    private DatabaseHelper mBdHelper;
    /**
     * Set only by open, and every data method uses it, so open must be called first or those
     * methods fail on a null reference.
     */
    private SQLiteDatabase bd1;
    private final Context mCtx;

    /**
     * Price and quantity are text columns, so any comparison or ordering done in SQL is textual:
     * "10" sorts before "9". With no primary key or unique constraint, inserting the same
     * producto_id twice keeps both rows.
     */
    private static final String bdproductos = "create table producto (" +
            "producto_id text not null, " +
            "producto_nombre text not null, " +
            "producto_descripcion text not null, " +
            "producto_precio text not null, " +
            "producto_cantidad text not null, " +
            "producto_imagen text not null)";

    private static final String bdcliente = "create table cliente (" +
            "cliente_id text not null, " +
            "cliente_nombre text not null, " +
            "cliente_apellido text not null, " +
            "cliente_genero text not null, " +
            "cliente_fecha_nacimiento text not null, " +
            "cliente_correo text not null, " +
            "cliente_localizacion_facebook text not null)";

    private static final String bdtoken = "create table token (" +
            "token text not null)";

    private static final String bddirecciones = "create table direccion (" +
            "cliente_domicilio_id text not null, " +
            "cliente_domicilio_direccion text not null, " +
            "cliente_domicilio_telefono text not null, " +
            "cliente_domicilio_celular text not null, " +
            "cliente_domicilio_nombre text not null)";

    /**
     * The cliente_id and cliente_domicilio_id columns reuse the names of the client and address id
     * columns, which is why the _pedido constants below hold the same strings.
     */
    private static final String bdpedidos = "create table pedido (" +
            "pedido_id text not null, " +
            "pedido_fecha text not null, " +
            "pedido_hora text not null, " +
            "cliente_id text not null, " +
            "cliente_domicilio_id text not null, " +
            "pedido_total text not null)";

    public static final String tablaProductos = "producto";
    public static final String tablaCliente = "cliente";
    public static final String tablaToken = "token";
    public static final String tablaDirecciones = "direccion";
    public static final String tablaPedidos = "pedido";

    //Campos de los productos//
    public static final String producto_id = "producto_id";
    public static final String producto_nombre = "producto_nombre";
    public static final String producto_descripcion = "producto_descripcion";
    public static final String producto_precio = "producto_precio";
    public static final String producto_cantidad = "producto_cantidad";
    public static final String producto_imagen = "producto_imagen";

    //Campos de cliente//
    public static final String cliente_id = "cliente_id";
    public static final String cliente_nombre = "cliente_nombre";
    public static final String cliente_apellido = "cliente_apellido";
    public static final String cliente_genero = "cliente_genero";
    public static final String cliente_fecha_nacimiento = "cliente_fecha_nacimiento";
    public static final String cliente_correo = "cliente_correo";
    public static final String cliente_localizacion_facebook = "cliente_localizacion_facebook";

    //Campos del token//
    public static final String token = "token";

    //Campos de las direcciones//
    public static final String cliente_domicilio_id = "cliente_domicilio_id";
    public static final String cliente_domicilio_direccion = "cliente_domicilio_direccion";
    public static final String cliente_domicilio_telefono = "cliente_domicilio_telefono";
    public static final String cliente_domicilio_celular = "cliente_domicilio_celular";
    public static final String cliente_domicilio_nombre = "cliente_domicilio_nombre";

    //Campos de los pedidos//
    public static final String pedido_id = "pedido_id";
    public static final String pedido_fecha = "pedido_fecha";
    public static final String pedido_hora = "pedido_hora";
    /**
     * Same text as cliente_id, kept under a separate name for the order table's column.
     */
    public static final String cliente_id_pedido = "cliente_id";
    public static final String cliente_domicilio_id_pedido = "cliente_domicilio_id";
    public static final String pedido_total = "pedido_total";




    /**
     * Opens or creates the file named NombreBD at version VersionBD. The framework calls onCreate
     * when the file is new and onUpgrade when its stored version is lower than VersionBD.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, NombreBD, null, VersionBD);
        }

        @Override
        public void onCreate(SQLiteDatabase bd1) {
            // Each table is created in its own try block, so a failing statement is only logged at
            // debug level and the remaining tables are still attempted. The database can then open
            // with that table missing.
            try {
                bd1.execSQL(bdtoken);
            } catch (Exception ex) {
                Log.d("ERROR EN LA BASE DE DATOS", ex.toString());
            }
            try {
                bd1.execSQL(bdcliente);
            } catch (Exception ex) {
                Log.d("ERROR EN LA BASE DE DATOS", ex.toString());
            }
            try {
                bd1.execSQL(bddirecciones);
            } catch (Exception ex) {
                Log.d("ERROR EN LA BASE DE DATOS", ex.toString());
            }
            try {
                bd1.execSQL(bdproductos);
            } catch (Exception ex) {
                Log.d("ERROR EN LA BASE DE DATOS", ex.toString());
            }
            try {
                bd1.execSQL(bdpedidos);
            } catch (Exception ex) {
                Log.d("ERROR EN LA BASE DE DATOS", ex.toString());
            }


        }


        @Override
        public void onUpgrade(SQLiteDatabase bd1, int VersionAnterior, int VersionNueva) {
            Log.w(TAG, "Actualizando base de datos de la version " +
                    VersionAnterior + " a " + VersionNueva);
            // IF EXISTS lets the loop pass over a table that was never created, so it still
            // reaches onCreate, which rebuilds all five.
            for (String tabla : new String[] {tablaToken, tablaCliente, tablaDirecciones, tablaProductos, tablaPedidos}) {
                bd1.execSQL("DROP TABLE IF EXISTS " + tabla);
            }
            onCreate(bd1);
        }
    }

    public BaseDatos(Context ctx) {
        this.mCtx = ctx;
    }

    /**
     * getWritableDatabase is the call that triggers onCreate or onUpgrade, and it throws if the
     * file cannot be opened. Returning this allows chaining, as in new BaseDatos(ctx).open().
     */
    public BaseDatos open() throws SQLException {
        mBdHelper = new DatabaseHelper(mCtx);
        bd1 = mBdHelper.getWritableDatabase();
        return this;
    }

    /**
     * Closes through the helper, so it needs open to have run first. After it, calls on bd1 fail
     * until open is called again.
     */
    public void close() {
        mBdHelper.close();
    }


    //USUARIO ---------------
    public long CrearCliente(String id, String nombre, String apellido, String genero, String fecha_nacimiento,
                             String correo, String localizacion_fb){
        // insert returns the new row id, or -1 if the insert fails, for example when a null
        // argument breaks a not null column. Repeated calls add more client rows rather than
        // replacing the existing one.
        ContentValues Datos = new ContentValues();
        Datos.put(cliente_id, id);
        Datos.put(cliente_nombre, nombre);
        Datos.put(cliente_apellido, apellido);
        Datos.put(cliente_genero, genero);
        Datos.put(cliente_fecha_nacimiento, fecha_nacimiento);
        Datos.put(cliente_correo, correo);
        Datos.put(cliente_localizacion_facebook, localizacion_fb);
        return bd1.insert(tablaCliente, null, Datos);
    }

    public Cursor CargarCliente(){
        // Returns every client row in no set order, and the caller owns the cursor and must close
        // it.
        return bd1.query(tablaCliente, new String[] {
                cliente_id,
                cliente_nombre,
                cliente_apellido,
                cliente_genero,
                cliente_fecha_nacimiento,
                cliente_correo,
                cliente_localizacion_facebook},null,null,null,null,null);
    }

    public void EliminarCliente() {
        // Removes every row in the client table, not a single client; 'main' names the primary
        // database schema.
        String delete = "DELETE FROM 'main'.'cliente'";
        bd1.execSQL(delete);
    }
    //DIRECCION --------------
    public long CrearDireccion(String id, String direccion, String telefono, String celular, String nombre){
        ContentValues Datos = new ContentValues();
        Datos.put(cliente_domicilio_id, id);
        Datos.put(cliente_domicilio_direccion, direccion);
        Datos.put(cliente_domicilio_telefono, telefono);
        Datos.put(cliente_domicilio_celular, celular);
        Datos.put(cliente_domicilio_nombre, nombre);
        return bd1.insert(tablaDirecciones, null, Datos);
    }

    public Cursor CargarDirecciones(){
        return bd1.query(tablaDirecciones, new String[] {
                cliente_domicilio_id,
                cliente_domicilio_direccion,
                cliente_domicilio_telefono,
                cliente_domicilio_celular,
                cliente_domicilio_nombre},null,null,null,null,null);
    }

    public boolean ActualizarDireccion(String id, String direccion, String telefono, String celular, String nombre){
        ContentValues Datos = new ContentValues();
        Datos.put(cliente_domicilio_id, id);
        Datos.put(cliente_domicilio_direccion, direccion);
        Datos.put(cliente_domicilio_telefono, telefono);
        Datos.put(cliente_domicilio_celular, celular);
        Datos.put(cliente_domicilio_nombre, nombre);
        // Matches rows by id and writes the same id back. Every row carrying that id is updated,
        // and true means at least one matched, so an unknown id returns false and inserts nothing.
        return bd1.update(tablaDirecciones, Datos, cliente_domicilio_id + "=?", new String[]{String.valueOf(id)}) > 0;
    }

    public void EliminarDireccion(String id) {
        String delete = "DELETE FROM " + tablaDirecciones + " WHERE " + cliente_domicilio_id + " = ?";
        // The id is passed as a bound argument, so it is compared as a value whatever characters
        // it contains.
        bd1.execSQL(delete, new Object[]{id});
    }
    //TOKEN ----------------
    public long CrearToken(String campo_token){
        // Adds a row without clearing earlier ones. Calling EliminarToken first empties the table,
        // so the new token is then the only one.
        ContentValues Datos = new ContentValues();
        Datos.put(token, campo_token);
        return bd1.insert(tablaToken, null, Datos);
    }

    public Cursor CargarToken(){
        return bd1.query(tablaToken, new String[] {
                token},null,null,null,null,null);
    }

    public void EliminarToken() {
        String delete = "DELETE FROM 'main'.'" + tablaToken + "'";
        bd1.execSQL(delete);
    }
    //PRODUCTOS ----------
    public long CrearProducto(String id, String nombre, String descripcion, String precio, String cantidad, String imagen){
        ContentValues Datos = new ContentValues();
        Datos.put(producto_id, id);
        Datos.put(producto_nombre, nombre);
        Datos.put(producto_descripcion, descripcion);
        Datos.put(producto_precio, precio);
        Datos.put(producto_cantidad, cantidad);
        Datos.put(producto_imagen, imagen);
        return bd1.insert(tablaProductos, null, Datos);
    }

    public Cursor CargarProductos(){
        return bd1.query(tablaProductos, new String[] {
                producto_id,
                producto_nombre,
                producto_descripcion,
                producto_precio,
                producto_cantidad,
                producto_imagen},null,null,null,null,null);
    }

    public Cursor CargarProducto(String id) throws SQLException {
        // Runs a DISTINCT query, so fully identical duplicate rows for this id come back as one.
        // String.valueOf turns a null id into the text "null".
        Cursor mCursor =
                bd1.query(true, tablaProductos, new String[]{
                                producto_id,
                                producto_nombre,
                                producto_descripcion,
                                producto_precio,
                                producto_cantidad,
                                producto_imagen},
                        producto_id + "=?", new String[]{String.valueOf(id)},
                        null, null, null, null);
        if (mCursor != null) {
            // Leaves the cursor on the first match so callers can read columns directly. With no
            // match, moveToFirst returns false and the cursor stays empty, so callers should check
            // getCount before reading.
            mCursor.moveToFirst();
        }
        return mCursor;

    }

    public boolean ActualizarProducto(String id, String nombre, String descripcion, String precio, String cantidad, String imagen) {
        ContentValues args = new ContentValues();
        args.put(producto_id, id);
        args.put(producto_nombre, nombre);
        args.put(producto_descripcion, descripcion);
        args.put(producto_precio, precio);
        args.put(producto_cantidad, cantidad);
        args.put(producto_imagen, imagen);
        // Same rule as ActualizarDireccion: all rows with this id change, and false means none
        // matched.
        return bd1.update(tablaProductos, args, producto_id + "=?", new String[]{String.valueOf(id)}) > 0;
    }

    public void EliminarProductos() {
        // Clears every product row, unlike EliminarProducto, which removes only the rows with one
        // id.
        String delete = "DELETE FROM 'main'.'" + tablaProductos + "'";
        bd1.execSQL(delete);
    }

    public void EliminarProducto(String id) {
        String delete = "DELETE FROM " + tablaProductos + " WHERE " + producto_id + " = ?";
        bd1.execSQL(delete, new Object[]{id});
    }

    //PEDIDOS -------------
    public long CrearPedido(String id, String fecha, String hora, String cliente, String domicilio, String total){
        ContentValues Datos = new ContentValues();
        Datos.put(pedido_id, id);
        Datos.put(pedido_fecha, fecha);
        Datos.put(pedido_hora, hora);
        Datos.put(cliente_id_pedido, cliente);
        Datos.put(cliente_domicilio_id_pedido, domicilio);
        Datos.put(pedido_total, total);
        // Like the other inserts, returns -1 on failure. The client and address ids are plain text
        // with no foreign key, so an order can refer to a client or address that is not stored.
        return bd1.insert(tablaPedidos, null, Datos);
    }

    public Cursor CargarPedidos(){
        // Returns all orders with no filter or ordering, and the caller must close the cursor.
        return bd1.query(tablaPedidos, new String[] {
                pedido_id,
                pedido_fecha,
                pedido_hora,
                cliente_id_pedido,
                cliente_domicilio_id_pedido,
                pedido_total},null,null,null,null,null);
    }

}
