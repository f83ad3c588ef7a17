-- Stand-in data for PeachTree's company database (see com.pervasive.jdbc.v2.Driver): the tables and columns the
-- program reads, with a few customers, items and sales journal entries. Loaded once into peachtree-<db>.sqlite.
-- Invoices PT-0001 and PT-0002 are dated the day the file is made; PT-0004 is a return (negative amount).
CREATE TABLE Customers (
    CustomerRecordNumber INTEGER PRIMARY KEY,
    CustomerID TEXT NOT NULL,
    Customer_Bill_Name TEXT,
    Balance REAL,
    Phone_Number TEXT
);
CREATE TABLE Address (
    AddressRecordNumber INTEGER PRIMARY KEY,
    CustomerRecordNumber INTEGER NOT NULL,
    AddressLine1 TEXT,
    City TEXT,
    Country TEXT
);
CREATE TABLE LineItem (
    ItemRecordNumber INTEGER PRIMARY KEY,
    ItemID TEXT NOT NULL,
    ItemDescription TEXT,
    UPC_SKU TEXT
);
CREATE TABLE JrnlHdr (
    PostOrder INTEGER PRIMARY KEY,
    Reference TEXT NOT NULL,
    TransactionDate TEXT NOT NULL,
    CustVendId INTEGER,
    MainAmount REAL,
    ShipToAddress1 TEXT,
    SalesTaxCode TEXT
);
CREATE TABLE JrnlRow (
    RowNumber INTEGER PRIMARY KEY,
    PostOrder INTEGER NOT NULL,
    RowType INTEGER NOT NULL,
    ItemRecordNumber INTEGER,
    Amount REAL,
    StockingQuantity REAL,
    StockingUnitCost REAL
);

INSERT INTO Customers VALUES (1, '8-123-4567', 'Ferreteria El Tornillo', 150.25, '507-6000-1111');
INSERT INTO Customers VALUES (2, '155612345-2-2019', 'Distribuidora Istmo S.A.', 0, '507-6000-2222');
INSERT INTO Customers VALUES (3, 'E-8-99999', 'Cliente sin direccion', 12.5, '507-6000-3333');
INSERT INTO Address VALUES (1, 1, 'Calle 50', 'Panama', 'Calle 50, Ciudad de Panama');
INSERT INTO Address VALUES (2, 2, 'Via Espana', 'Colon', 'Via Espana, Colon');

INSERT INTO LineItem VALUES (1, 'MART-01', 'Martillo de acero', '7501000000011');
INSERT INTO LineItem VALUES (2, 'CLAV-25', 'Clavos 2.5 pulgadas (caja)', '7501000000028');
INSERT INTO LineItem VALUES (3, 'PINT-GL', 'Pintura blanca galon', '7501000000035');

INSERT INTO JrnlHdr VALUES (1, 'PT-0001', date('now', 'localtime'), 1, 107.00, 'Calle 50, Ciudad de Panama', '1');
INSERT INTO JrnlRow VALUES (1, 1, 0, 1, -100.00, 2, 50.00);
INSERT INTO JrnlRow VALUES (2, 1, 1, 0, 107.00, 0, 0);

INSERT INTO JrnlHdr VALUES (2, 'PT-0002', date('now', 'localtime'), 2, 32.10, 'Via Espana, Colon', '1');
INSERT INTO JrnlRow VALUES (3, 2, 0, 0, 0, 0, 0);
INSERT INTO JrnlRow VALUES (4, 2, 0, 2, -10.00, 1, 10.00);
INSERT INTO JrnlRow VALUES (5, 2, 0, 3, -20.00, 2, 10.00);
INSERT INTO JrnlRow VALUES (6, 2, 1, 0, 32.10, 0, 0);

INSERT INTO JrnlHdr VALUES (3, 'PT-0003', '2024-01-15', 2, 25.00, 'Via Espana, Colon', '0');
INSERT INTO JrnlRow VALUES (7, 3, 0, 3, -25.00, 5, 5.00);

INSERT INTO JrnlHdr VALUES (4, 'PT-0004', date('now', 'localtime'), 1, -10.70, 'Calle 50, Ciudad de Panama', '1');
INSERT INTO JrnlRow VALUES (8, 4, 0, 2, 10.00, -1, 10.00);
