-- Stand-in for the shop's SQL Server database ServiceCenter: the shop's own tables that the app reads
-- and writes, only the tables and columns the app's SQL names, typed as SQL Server holds them.
-- Loaded by standin.ShopDatabase into H2 (MODE=MSSQLServer). Not the app's BOT_Mobile_* tables: the
-- app creates those itself (TablesCheck). One statement per `;`.

CREATE SCHEMA dbo;
CREATE SCHEMA SM;
SET SCHEMA dbo;
-- SQL Server's usual collation compares text without regard to case
SET IGNORECASE TRUE;

-- Functions SQL Server has and H2 lacks (H2 aliases in schema dbo)

-- Tables named by the SQL written in the Java files
CREATE TABLE ERC (
	ERCID int IDENTITY(1,1) PRIMARY KEY,
	MileageIn int,
	MileageOut int,
	CustID int,
	VehicleID int,
	PromiseDate datetime,
	ServiceWriterID int,
	StatusID int,
	PostedDate datetime,
	ERCType int
);

CREATE TABLE Job (
	JobID int IDENTITY(1,1) PRIMARY KEY,
	[Include] bit,
	ERCID int,
	Title varchar(100),
	[Description] varchar(max),
	CategoryID int,
	TechnicianID int
);

CREATE TABLE ERCLineItem (
	LineItemID int IDENTITY(1,1) PRIMARY KEY,
	[Include] bit,
	JobID int,
	part_labor tinyint,
	[Description] varchar(max),
	Performed varchar(max),
	PartNo varchar(30),
	RefNo varchar(30),
	Vendor varchar(50),
	Quantity decimal(10,2),
	[Hours] decimal(10,2),
	Price money,
	TechnicianID int
);

CREATE TABLE Vehicle (
	VehicleID int IDENTITY(1,1) PRIMARY KEY,
	VIN varchar(17),
	License varchar(20),
	MfgDate varchar(7),
	CustID int,
	[Year] int,
	Make varchar(30),
	Model varchar(50),
	Engine varchar(50),
	Transmission varchar(50),
	UnitNo varchar(20),
	Memo varchar(1000),
	LicenseState char(2),
	AAIAID int
);

CREATE TABLE PostalCodes (
	[State] char(2),
	ZipCode varchar(10),
	City varchar(50)
);

CREATE TABLE SharedSettings (
	[Key] varchar(100) PRIMARY KEY,
	[Value] nvarchar(max)
);

CREATE TABLE BOT_Text_Transaction (
	PhoneNum varchar(20),
	TextMessage nvarchar(max),
	TimeSent datetime,
	Direction varchar(3),
	msgGUID varchar(50)
);

CREATE TABLE SM.Lock (
	RepairOrderID int,
	ComputerName nvarchar(50)
);

CREATE TABLE SM.RepairOrderStatus (
	StatusDescription nvarchar(50),
	StatusID int IDENTITY(1,1) PRIMARY KEY
);

CREATE TABLE SM.StandardNotes (
	[Description] nvarchar(100),
	[Text] nvarchar(max)
);

CREATE TABLE SM.StandardSymptom (
	StandardSymptomID int IDENTITY(1,1) PRIMARY KEY,
	ShortDescription nvarchar(100)
);

-- Tables named by the sql_* strings in res/values

CREATE TABLE Customer (
	CustID int IDENTITY(1,1) PRIMARY KEY,
	Company varchar(50),
	FirstName varchar(50),
	LastName varchar(50),
	SpouseName varchar(50),
	Address varchar(100),
	City varchar(50),
	[State] char(2),
	ZipCode varchar(10),
	EmailAddress varchar(100),
	HomePhone varchar(20),
	BusinessPhone varchar(20),
	MobilePhone varchar(20),
	PagerPhone varchar(20)
);

CREATE TABLE Employee (
	EmployeeID int IDENTITY(1,1) PRIMARY KEY,
	FirstName varchar(50),
	LastName varchar(50)
);

CREATE TABLE Category (
	CategoryID int IDENTITY(1,1) PRIMARY KEY,
	[Description] varchar(50)
);

CREATE TABLE CannedJob (
	CannedJobID int IDENTITY(1,1) PRIMARY KEY,
	CategoryID int,
	[Description] varchar(100)
);

CREATE TABLE CannedJobLineItem (
	CannedJobLineItemID int IDENTITY(1,1) PRIMARY KEY,
	CannedJobID int,
	part_labor tinyint,
	[Description] varchar(max),
	PartNo varchar(30),
	Quantity decimal(10,2),
	[Hours] decimal(10,2),
	Price money
);

CREATE TABLE VehicleRecommendation (
	RecommendationID int IDENTITY(1,1) PRIMARY KEY,
	VehicleID int,
	CategoryID int,
	RecommendDate datetime,
	RecommendText varchar(max)
);

CREATE TABLE AAIAVehicle (
	AAIAID int PRIMARY KEY,
	[Year] int,
	Make varchar(30),
	Model varchar(50),
	SubModel varchar(50),
	Engine varchar(50),
	EngineConfigID int
);

CREATE TABLE PrintQueue (
	PrintQueueID int IDENTITY(1,1) PRIMARY KEY,
	ComputerName varchar(50),
	PrintType varchar(20),
	RecordID int,
	Mileage int,
	OilInterval int,
	DateCreated datetime
);

CREATE TABLE ERCTax (
	ERCTaxID int IDENTITY(1,1) PRIMARY KEY,
	ERCID int
);

CREATE TABLE Appointment (
	ERCID int PRIMARY KEY,
	ScheduleDate datetime,
	[Hours] decimal(5,2),
	CategoryID int,
	Notes varchar(max)
);

CREATE TABLE BOT_MPI_Header (
	MPIHeaderID int IDENTITY(1,1) PRIMARY KEY,
	ReportTitle varchar(100)
);

CREATE TABLE BOT_MPI_Detail (
	MPIPointID int IDENTITY(1,1) PRIMARY KEY,
	MPIHeaderID int,
	GroupName varchar(100),
	[Description] varchar(255),
	SortOrder int,
	CategoryID int
);

CREATE TABLE BOT_MPI_CannedNote (
	CannedNoteID int IDENTITY(1,1) PRIMARY KEY,
	MPIPointID int,
	Title varchar(100),
	[Description] varchar(max)
);

CREATE TABLE BOT_MPI_AutoRec (
	AutoRecID int IDENTITY(1,1) PRIMARY KEY,
	MPIPointID int,
	Color varchar(10),
	Title varchar(100),
	[Description] varchar(max)
);

CREATE TABLE BOT_MPI_CannedJob (
	MPIPointID int,
	CannedJobID int
);
