package com.solmetor.stringresources;

public final class R {

    public static final class string {
        public static final int dispatch=0x7f11033e;

        public static final int dlc_check_data=0x7f11033f;

        public static final int dlc_control_failed=0x7f110340;

        public static final int dlc_control_failed_dc_old=0x7f110341;

        public static final int dlc_control_interval=0x7f110342;

        public static final int dlc_control_state=0x7f110343;

        public static final int dlc_control_successful=0x7f110344;

        public static final int dlc_date=0x7f110345;

        public static final int dlc_days=0x7f110346;

        public static final int dlc_days_to_check_part1=0x7f110347;

        public static final int dlc_days_to_check_part2=0x7f110348;

        public static final int dlc_driver=0x7f110349;

        public static final int dlc_due_soon=0x7f11034a;

        public static final int dlc_due_today=0x7f11034b;

        public static final int dlc_due_today_short=0x7f11034c;

        public static final int dlc_last_control=0x7f11034d;

        public static final int dlc_next_control=0x7f11034e;

        public static final int dlc_nfc_deactivated=0x7f11034f;

        public static final int dlc_no_driverid=0x7f110350;

        public static final int dlc_no_nfc_device=0x7f110351;

        public static final int dlc_no_tag_on_server=0x7f110352;

        public static final int dlc_overdue=0x7f110353;

        public static final int dlc_overdue_days=0x7f110354;

        public static final int dlc_show_nfc_tag=0x7f110355;

        public static final int dlc_since=0x7f110356;

        public static final int dlc_sysnote_msg_check_in_few_days_part_1=0x7f110357;

        public static final int dlc_sysnote_msg_check_in_few_days_part_2=0x7f110358;

        public static final int dlc_sysnote_msg_check_today_part1=0x7f110359;

        public static final int dlc_sysnote_msg_check_today_part2=0x7f11035a;

        public static final int dlc_sysnote_msg_check_today_part_1=0x7f11035b;

        public static final int dlc_sysnote_msg_check_today_part_3=0x7f11035c;

        public static final int dlc_sysnote_msg_check_today_part_4=0x7f11035d;

        public static final int dlc_sysnote_msg_check_today_part_5=0x7f11035e;

        public static final int dlc_sysnote_msg_check_today_part_6=0x7f11035f;

        public static final int dlc_sysnote_msg_dlc_expired_part_1=0x7f110360;

        public static final int dlc_sysnote_msg_dlc_expired_part_2=0x7f110361;

        public static final int dlc_sysnote_msg_dlc_expired_part_3=0x7f110362;

        public static final int docs_not_available=0x7f110363;

        public static final int done=0x7f110364;

        public static final int door_lock_warning=0x7f110365;

        public static final int door_number_1=0x7f110366;

        public static final int door_number_2=0x7f110367;

        public static final int door_number_3=0x7f110368;

        public static final int door_state_short_closed=0x7f110369;

        public static final int door_state_short_open=0x7f11036a;

        public static final int dor_status_closed=0x7f11036b;

        public static final int dor_status_open=0x7f11036c;

        public static final int driver=0x7f11036d;

        public static final int driver_signature=0x7f11036e;

        public static final int driving_speed=0x7f11036f;

        public static final int driving_speed_unit=0x7f110370;

        public static final int driving_time_remaining=0x7f110371;

        public static final int drv_times_block_work_used=0x7f110372;

        public static final int drv_times_drv_work_today_left=0x7f110373;

        public static final int drvname_reset_hint=0x7f110374;

        public static final int drvtask_ccg_stdmsg=0x7f110375;

        public static final int drvtask_ccg_stdmsg_addtext=0x7f110376;

        public static final int drvtask_ccg_stdmsg_done=0x7f110377;

        public static final int drvtask_ccg_stdmsg_label_type=0x7f110378;

        public static final int drvtask_ccg_stdmsg_type_0=0x7f110379;

        public static final int drvtask_ccg_stdmsg_type_1=0x7f11037a;

        public static final int drvtask_ccg_stdmsg_type_10=0x7f11037b;

        public static final int drvtask_ccg_stdmsg_type_11=0x7f11037c;

        public static final int drvtask_ccg_stdmsg_type_2=0x7f11037d;

        public static final int drvtask_ccg_stdmsg_type_3=0x7f11037e;

        public static final int drvtask_ccg_stdmsg_type_4=0x7f11037f;

        public static final int drvtask_ccg_stdmsg_type_5=0x7f110380;

        public static final int drvtask_ccg_stdmsg_type_6=0x7f110381;

        public static final int drvtask_ccg_stdmsg_type_7=0x7f110382;

        public static final int drvtask_ccg_stdmsg_type_8=0x7f110383;

        public static final int drvtask_ccg_stdmsg_type_9=0x7f110384;

        public static final int drvtask_cg_ac_kb=0x7f110385;

        public static final int drvtask_cg_ac_kb_1=0x7f110386;

        public static final int drvtask_cg_ac_kb_2=0x7f110387;

        public static final int drvtask_cg_ac_kb_3=0x7f110388;

        public static final int drvtask_cg_ac_kb_4=0x7f110389;

        public static final int drvtask_cg_ac_kb_desc=0x7f11038a;

        public static final int drvtask_cg_acdc_az=0x7f11038b;

        public static final int drvtask_cg_acdc_az_1=0x7f11038c;

        public static final int drvtask_cg_acdc_az_2=0x7f11038d;

        public static final int drvtask_cg_acdc_az_3=0x7f11038e;

        public static final int drvtask_cg_acdc_az_4=0x7f11038f;

        public static final int drvtask_cg_acdc_az_5=0x7f110390;

        public static final int drvtask_cg_acdc_az_desc=0x7f110391;

        public static final int drvtask_cg_acdc_fg=0x7f110392;

        public static final int drvtask_cg_acdc_fg_1=0x7f110393;

        public static final int drvtask_cg_acdc_fg_2=0x7f110394;

        public static final int drvtask_cg_acdc_fg_3=0x7f110395;

        public static final int drvtask_cg_acdc_fg_desc=0x7f110396;

        public static final int drvtask_cg_acdc_sm=0x7f110397;

        public static final int drvtask_cg_acdc_sm_1=0x7f110398;

        public static final int drvtask_cg_acdc_sm_2=0x7f110399;

        public static final int drvtask_cg_acdc_sm_3=0x7f11039a;

        public static final int drvtask_cg_acdc_sm_4=0x7f11039b;

        public static final int drvtask_cg_acdc_sm_5=0x7f11039c;

        public static final int drvtask_cg_acdc_sm_desc=0x7f11039d;

        public static final int drvtask_cg_acdc_tz=0x7f11039e;

        public static final int drvtask_cg_acdc_tz_1=0x7f11039f;

        public static final int drvtask_cg_acdc_tz_2=0x7f1103a0;

        public static final int drvtask_cg_acdc_tz_3=0x7f1103a1;

        public static final int drvtask_cg_acdc_tz_4=0x7f1103a2;

        public static final int drvtask_cg_acdc_tz_5=0x7f1103a3;

        public static final int drvtask_cg_acdc_tz_6=0x7f1103a4;

        public static final int drvtask_cg_acdc_tz_desc=0x7f1103a5;

        public static final int drvtask_cg_dc_fu=0x7f1103a6;

        public static final int drvtask_cg_dc_fu_1=0x7f1103a7;

        public static final int drvtask_cg_dc_fu_2=0x7f1103a8;

        public static final int drvtask_cg_dc_fu_3=0x7f1103a9;

        public static final int drvtask_cg_dc_fu_desc=0x7f1103aa;

        public static final int drvtask_cg_desc_Fault=0x7f1103ab;

        public static final int drvtask_cg_dropdown_0=0x7f1103ac;

        public static final int drvtask_cg_dropdown_jn_1=0x7f1103ad;

        public static final int drvtask_cg_dropdown_jn_2=0x7f1103ae;

        public static final int drvtask_cg_dropdown_ok_1=0x7f1103af;

        public static final int drvtask_cg_dropdown_ok_2=0x7f1103b0;

        public static final int drvtask_done=0x7f1103b1;

        public static final int drvtask_donecode=0x7f1103b2;

        public static final int drvtask_doneproblems=0x7f1103b3;

        public static final int drvtask_lc_ac_fa=0x7f1103b4;

        public static final int drvtask_lc_ac_fa1=0x7f1103b5;

        public static final int drvtask_lc_ac_fa2=0x7f1103b6;

        public static final int drvtask_lc_ac_fa3=0x7f1103b7;

        public static final int drvtask_lc_ac_fa4=0x7f1103b8;

        public static final int drvtask_lc_ac_fa5=0x7f1103b9;

        public static final int drvtask_lc_ac_fa6=0x7f1103ba;

        public static final int drvtask_lc_ac_fa7=0x7f1103bb;

        public static final int drvtask_lc_ac_fa8=0x7f1103bc;

        public static final int drvtask_lc_ac_fa_desc=0x7f1103bd;

        public static final int drvtask_lc_ac_fd=0x7f1103be;

        public static final int drvtask_lc_ac_fd1=0x7f1103bf;

        public static final int drvtask_lc_ac_fd2=0x7f1103c0;

        public static final int drvtask_lc_ac_fd3=0x7f1103c1;

        public static final int drvtask_lc_ac_fd4=0x7f1103c2;

        public static final int drvtask_lc_ac_fd5=0x7f1103c3;

        public static final int drvtask_lc_ac_fd6=0x7f1103c4;

        public static final int drvtask_lc_ac_fd_desc=0x7f1103c5;

        public static final int drvtask_lc_ac_fs=0x7f1103c6;

        public static final int drvtask_lc_ac_fs1=0x7f1103c7;

        public static final int drvtask_lc_ac_fs2=0x7f1103c8;

        public static final int drvtask_lc_ac_fs3=0x7f1103c9;

        public static final int drvtask_lc_ac_fs4=0x7f1103ca;

        public static final int drvtask_lc_ac_fs5=0x7f1103cb;

        public static final int drvtask_lc_ac_fs6=0x7f1103cc;

        public static final int drvtask_lc_ac_fs7=0x7f1103cd;

        public static final int drvtask_lc_ac_fs8=0x7f1103ce;

        public static final int drvtask_lc_ac_fs_desc=0x7f1103cf;

        public static final int drvtask_lc_ac_fs_description_of_damage=0x7f1103d0;

        public static final int drvtask_lc_ac_lm=0x7f1103d1;

        public static final int drvtask_lc_ac_lm1=0x7f1103d2;

        public static final int drvtask_lc_ac_lm2=0x7f1103d3;

        public static final int drvtask_lc_ac_lm3=0x7f1103d4;

        public static final int drvtask_lc_ac_lm_desc=0x7f1103d5;

        public static final int drvtask_lc_ac_rn=0x7f1103d6;

        public static final int drvtask_lc_ac_rn1=0x7f1103d7;

        public static final int drvtask_lc_ac_rn2=0x7f1103d8;

        public static final int drvtask_lc_ac_rn3=0x7f1103d9;

        public static final int drvtask_lc_ac_rn_desc=0x7f1103da;

        public static final int drvtask_lc_ac_tr=0x7f1103db;

        public static final int drvtask_lc_ac_tr1=0x7f1103dc;

        public static final int drvtask_lc_ac_tr_fa=0x7f1103dd;

        public static final int drvtask_lc_ac_tr_fa1=0x7f1103de;

        public static final int drvtask_lc_ac_tr_fa2=0x7f1103df;

        public static final int drvtask_lc_ac_tr_fa_desc=0x7f1103e0;

        public static final int drvtask_lc_ac_tr_fd=0x7f1103e1;

        public static final int drvtask_lc_ac_tr_fd1=0x7f1103e2;

        public static final int drvtask_lc_ac_tr_fd2=0x7f1103e3;

        public static final int drvtask_lc_ac_tr_fd_desc=0x7f1103e4;

        public static final int drvtask_lc_ac_tr_fs=0x7f1103e5;

        public static final int drvtask_lc_ac_tr_fs1=0x7f1103e6;

        public static final int drvtask_lc_ac_tr_fs2=0x7f1103e7;

        public static final int drvtask_lc_ac_tr_fs3=0x7f1103e8;

        public static final int drvtask_lc_ac_tr_fs4=0x7f1103e9;

        public static final int drvtask_lc_ac_tr_fs5=0x7f1103ea;

        public static final int drvtask_lc_ac_tr_fs6=0x7f1103eb;

        public static final int drvtask_lc_ac_tr_fs7=0x7f1103ec;

        public static final int drvtask_lc_ac_tr_fs_desc=0x7f1103ed;

        public static final int drvtask_lc_ac_tr_fs_description_of_damage=0x7f1103ee;

        public static final int drvtask_lc_ac_tr_lm=0x7f1103ef;

        public static final int drvtask_lc_ac_tr_lm1=0x7f1103f0;

        public static final int drvtask_lc_ac_tr_lm2=0x7f1103f1;

        public static final int drvtask_lc_ac_tr_lm3=0x7f1103f2;

        public static final int drvtask_lc_ac_tr_lm_desc=0x7f1103f3;

        public static final int drvtask_lc_ac_tr_rn=0x7f1103f4;

        public static final int drvtask_lc_ac_tr_rn1=0x7f1103f5;

        public static final int drvtask_lc_ac_tr_rn_desc=0x7f1103f6;

        public static final int drvtask_lc_dc_fa=0x7f1103f7;

        public static final int drvtask_lc_dc_fa1=0x7f1103f8;

        public static final int drvtask_lc_dc_fa2=0x7f1103f9;

        public static final int drvtask_lc_dc_fa3=0x7f1103fa;

        public static final int drvtask_lc_dc_fa4=0x7f1103fb;

        public static final int drvtask_lc_dc_fa5=0x7f1103fc;

        public static final int drvtask_lc_dc_fa6=0x7f1103fd;

        public static final int drvtask_lc_dc_fa7=0x7f1103fe;

        public static final int drvtask_lc_dc_fa8=0x7f1103ff;

        public static final int drvtask_lc_dc_fa_desc=0x7f110400;

        public static final int drvtask_lc_dc_fd=0x7f110401;

        public static final int drvtask_lc_dc_fd1=0x7f110402;

        public static final int drvtask_lc_dc_fd2=0x7f110403;

        public static final int drvtask_lc_dc_fd3=0x7f110404;

        public static final int drvtask_lc_dc_fd4=0x7f110405;

        public static final int drvtask_lc_dc_fd5=0x7f110406;

        public static final int drvtask_lc_dc_fd_desc=0x7f110407;

        public static final int drvtask_lc_dc_fs=0x7f110408;

        public static final int drvtask_lc_dc_fs1=0x7f110409;

        public static final int drvtask_lc_dc_fs10=0x7f11040a;

        public static final int drvtask_lc_dc_fs2=0x7f11040b;

        public static final int drvtask_lc_dc_fs3=0x7f11040c;

        public static final int drvtask_lc_dc_fs4=0x7f11040d;

        public static final int drvtask_lc_dc_fs5=0x7f11040e;

        public static final int drvtask_lc_dc_fs6=0x7f11040f;

        public static final int drvtask_lc_dc_fs7=0x7f110410;

        public static final int drvtask_lc_dc_fs8=0x7f110411;

        public static final int drvtask_lc_dc_fs9=0x7f110412;

        public static final int drvtask_lc_dc_fs_desc=0x7f110413;

        public static final int drvtask_lc_dc_fs_description_of_damage=0x7f110414;

        public static final int drvtask_lc_dc_lm=0x7f110415;

        public static final int drvtask_lc_dc_lm1=0x7f110416;

        public static final int drvtask_lc_dc_lm2=0x7f110417;

        public static final int drvtask_lc_dc_lm3=0x7f110418;

        public static final int drvtask_lc_dc_lm_desc=0x7f110419;

        public static final int drvtask_lc_dc_tr=0x7f11041a;

        public static final int drvtask_lc_dc_tr1=0x7f11041b;

        public static final int drvtask_lc_dc_tr_fa=0x7f11041c;

        public static final int drvtask_lc_dc_tr_fa1=0x7f11041d;

        public static final int drvtask_lc_dc_tr_fa2=0x7f11041e;

        public static final int drvtask_lc_dc_tr_fa_desc=0x7f11041f;

        public static final int drvtask_lc_dc_tr_fd=0x7f110420;

        public static final int drvtask_lc_dc_tr_fd1=0x7f110421;

        public static final int drvtask_lc_dc_tr_fd2=0x7f110422;

        public static final int drvtask_lc_dc_tr_fd3=0x7f110423;

        public static final int drvtask_lc_dc_tr_fd_desc=0x7f110424;

        public static final int drvtask_lc_dc_tr_fs=0x7f110425;

        public static final int drvtask_lc_dc_tr_fs1=0x7f110426;

        public static final int drvtask_lc_dc_tr_fs2=0x7f110427;

        public static final int drvtask_lc_dc_tr_fs3=0x7f110428;

        public static final int drvtask_lc_dc_tr_fs4=0x7f110429;

        public static final int drvtask_lc_dc_tr_fs5=0x7f11042a;

        public static final int drvtask_lc_dc_tr_fs6=0x7f11042b;

        public static final int drvtask_lc_dc_tr_fs7=0x7f11042c;

        public static final int drvtask_lc_dc_tr_fs_desc=0x7f11042d;

        public static final int drvtask_lc_dc_tr_fs_description_of_damage=0x7f11042e;

        public static final int drvtask_lc_dc_tr_lm=0x7f11042f;

        public static final int drvtask_lc_dc_tr_lm1=0x7f110430;

        public static final int drvtask_lc_dc_tr_lm2=0x7f110431;

        public static final int drvtask_lc_dc_tr_lm3=0x7f110432;

        public static final int drvtask_lc_dc_tr_lm_desc=0x7f110433;

        public static final int drvtask_lc_dc_tr_rn=0x7f110434;

        public static final int drvtask_lc_dc_tr_rn1=0x7f110435;

        public static final int drvtask_lc_dc_tr_rn_desc=0x7f110436;

        public static final int drvtask_lc_descFault=0x7f110437;

        public static final int drvtask_lc_dr_amound_content=0x7f110438;

        public static final int drvtask_lc_dr_cause_of_loss=0x7f110439;

        public static final int drvtask_lc_dr_cause_of_loss_1=0x7f11043a;

        public static final int drvtask_lc_dr_cause_of_loss_10=0x7f11043b;

        public static final int drvtask_lc_dr_cause_of_loss_11=0x7f11043c;

        public static final int drvtask_lc_dr_cause_of_loss_12=0x7f11043d;

        public static final int drvtask_lc_dr_cause_of_loss_2=0x7f11043e;

        public static final int drvtask_lc_dr_cause_of_loss_3=0x7f11043f;

        public static final int drvtask_lc_dr_cause_of_loss_4=0x7f110440;

        public static final int drvtask_lc_dr_cause_of_loss_5=0x7f110441;

        public static final int drvtask_lc_dr_cause_of_loss_6=0x7f110442;

        public static final int drvtask_lc_dr_cause_of_loss_7=0x7f110443;

        public static final int drvtask_lc_dr_cause_of_loss_8=0x7f110444;

        public static final int drvtask_lc_dr_cause_of_loss_9=0x7f110445;

        public static final int drvtask_lc_dr_cause_of_loss_remarks=0x7f110446;

        public static final int drvtask_lc_dr_damage_report=0x7f110447;

        public static final int drvtask_lc_dr_damage_reported_on_delivery_note=0x7f110448;

        public static final int drvtask_lc_dr_description_of_damage=0x7f110449;

        public static final int drvtask_lc_dr_driver_address=0x7f11044a;

        public static final int drvtask_lc_dr_driver_family_name=0x7f11044b;

        public static final int drvtask_lc_dr_driver_first_name=0x7f11044c;

        public static final int drvtask_lc_dr_drivers_license_category=0x7f11044d;

        public static final int drvtask_lc_dr_drivers_license_category_1=0x7f11044e;

        public static final int drvtask_lc_dr_drivers_license_category_2=0x7f11044f;

        public static final int drvtask_lc_dr_drivers_license_category_3=0x7f110450;

        public static final int drvtask_lc_dr_drivers_license_category_4=0x7f110451;

        public static final int drvtask_lc_dr_drivers_license_category_5=0x7f110452;

        public static final int drvtask_lc_dr_drivers_license_category_6=0x7f110453;

        public static final int drvtask_lc_dr_drivers_license_issued_on=0x7f110454;

        public static final int drvtask_lc_dr_location_damaged_good=0x7f110455;

        public static final int drvtask_lc_dr_vehicle_brand_model=0x7f110456;

        public static final int drvtask_lc_dr_vehicle_number=0x7f110457;

        public static final int drvtask_lc_dr_witness_address=0x7f110458;

        public static final int drvtask_lc_dr_witness_name=0x7f110459;

        public static final int drvtask_lc_dr_witness_phone=0x7f11045a;

        public static final int drvtask_lc_dropdwn_0=0x7f11045b;

        public static final int drvtask_lc_dropdwn_1=0x7f11045c;

        public static final int drvtask_lc_dropdwn_2=0x7f11045d;

        public static final int drvtask_lc_dropdwn_avail=0x7f11045e;

        public static final int drvtask_lc_dropdwn_na=0x7f11045f;

        public static final int drvtask_lc_european=0x7f110460;

        public static final int drvtask_lc_gr_goods_damage_report=0x7f110461;

        public static final int drvtask_lc_gr_identified_deficiencies=0x7f110462;

        public static final int drvtask_lc_gr_reminder=0x7f110463;

        public static final int drvtask_lc_gr_vehicle_type=0x7f110464;

        public static final int drvtask_lc_police=0x7f110465;

        public static final int drvtask_lc_police2=0x7f110466;

        public static final int drvtask_lc_tk_driver=0x7f110467;

        public static final int drvtask_lc_tk_driver_1=0x7f110468;

        public static final int drvtask_lc_tk_driver_2=0x7f110469;

        public static final int drvtask_lc_tk_driver_error=0x7f11046a;

        public static final int drvtask_lc_tk_timekeeping=0x7f11046b;

        public static final int drvtask_lc_tk_working_time=0x7f11046c;

        public static final int drvtask_lc_tk_working_time_1=0x7f11046d;

        public static final int drvtask_lc_tk_working_time_2=0x7f11046e;

        public static final int drvtask_lc_tk_working_time_error=0x7f11046f;

        public static final int drvtask_lc_vehicle_license_plate=0x7f110470;

        public static final int drvtask_lc_wp=0x7f110471;

        public static final int drvtask_lc_wp1=0x7f110472;

    public static final int gw_pro_label_voltage=0x7f11071a;
    public static final int gw_pro_label_wireless_input_1=0x7f11071b;
    public static final int gw_pro_label_wireless_input_2=0x7f11071c;
    public static final int gw_pro_label_wireless_input_3=0x7f11071d;
    public static final int gw_pro_label_wireless_input_4=0x7f11071e;
    public static final int gw_pro_lift_status=0x7f11071f;
    public static final int gw_pro_maintenence_app_title=0x7f110720;
    public static final int gw_pro_menu_item_info=0x7f110721;
    public static final int gw_pro_next_calibration=0x7f110722;
    public static final int gw_pro_no_box_exchange_title=0x7f110723;
    public static final int gw_pro_no_calibration_text=0x7f110724;
    public static final int gw_pro_no_calibration_title=0x7f110725;
    public static final int gw_pro_no_comment_hint=0x7f110726;
    public static final int gw_pro_no_comment_popup=0x7f110727;
    public static final int gw_pro_no_comment_title=0x7f110728;
    public static final int gw_pro_no_config_read_title=0x7f110729;
    public static final int gw_pro_no_config_title=0x7f11072a;
    public static final int gw_pro_no_devinstall_title=0x7f11072b;
    public static final int gw_pro_no_diagnosis_title=0x7f11072c;
    public static final int gw_pro_no_obu_connected_msg=0x7f11072d;
    public static final int gw_pro_no_param_title=0x7f11072e;
    public static final int gw_pro_no_signal_title=0x7f11072f;
    public static final int gw_pro_no_telematic_unit_title=0x7f110730;
    public static final int gw_pro_no_vin=0x7f110731;
    public static final int gw_pro_obu_action=0x7f110732;
    public static final int gw_pro_obu_pin_required=0x7f110733;
    public static final int gw_pro_open_diag_report_pdf=0x7f110734;
    public static final int gw_pro_overwrite_installation=0x7f110735;
    public static final int gw_pro_params_overview=0x7f110736;
    public static final int gw_pro_pin_criteria=0x7f110737;
    public static final int gw_pro_pin_hint=0x7f110738;
    public static final int gw_pro_pin_note=0x7f110739;
    public static final int gw_pro_pin_recomm=0x7f11073a;
    public static final int gw_pro_pin_required=0x7f11073b;
    public static final int gw_pro_possible_connections=0x7f11073c;
    public static final int gw_pro_ref_next_calibration_date_expired=0x7f11073d;
    public static final int gw_pro_report_kitkat_error=0x7f11073e;
    public static final int gw_pro_report_title_total_data=0x7f11073f;
    public static final int gw_pro_requested_connection=0x7f110740;
    public static final int gw_pro_restart_obu=0x7f110741;
    public static final int gw_pro_rssi_good=0x7f110742;
    public static final int gw_pro_rssi_ok=0x7f110743;
    public static final int gw_pro_rssi_very_good=0x7f110744;
    public static final int gw_pro_rssi_very_weak=0x7f110745;
    public static final int gw_pro_rssi_weak=0x7f110746;
    public static final int gw_pro_rtc_time=0x7f110747;
    public static final int gw_pro_save_as_template=0x7f110748;
    public static final int gw_pro_send_config_title=0x7f110749;
    public static final int gw_pro_sensor_changed_hint=0x7f11074a;
    public static final int gw_pro_sensors_to_calibrate=0x7f11074b;
    public static final int gw_pro_service_technician=0x7f11074c;
    public static final int gw_pro_set_pin=0x7f11074d;
    public static final int gw_pro_skip_pin=0x7f11074e;
    public static final int gw_pro_temp_chamber1=0x7f11074f;
    public static final int gw_pro_temp_chamber2=0x7f110750;
    public static final int gw_pro_temp_chamber3=0x7f110751;
    public static final int gw_pro_temp_chamber4=0x7f110752;
    public static final int gw_pro_temp_chamber5=0x7f110753;
    public static final int gw_pro_temp_chamber6=0x7f110754;
    public static final int gw_pro_temp_chamber_na=0x7f110755;
    public static final int gw_pro_template_filter=0x7f110756;
    public static final int gw_pro_template_list=0x7f110757;
    public static final int gw_pro_template_none_found=0x7f110758;
    public static final int gw_pro_template_overwrite=0x7f110759;
    public static final int gw_pro_template_save=0x7f11075a;
    public static final int gw_pro_template_save_name_hint=0x7f11075b;
    public static final int gw_pro_template_save_new=0x7f11075c;
    public static final int gw_pro_template_save_title=0x7f11075d;
    public static final int gw_pro_temprec_version=0x7f11075e;
    public static final int gw_pro_toast_sensors_found=0x7f11075f;
    public static final int gw_pro_toast_start_telematics_unit=0x7f110760;
    public static final int gw_pro_tpms_count_rssi_problems=0x7f110761;
    public static final int gw_pro_tpms_edit_sensor=0x7f110762;
    public static final int gw_pro_tpms_enter_sensor_id=0x7f110763;
    public static final int gw_pro_tpms_hint_spare1=0x7f110764;
    public static final int gw_pro_tpms_invalid_sensorid=0x7f110765;
    public static final int gw_pro_tpms_la=0x7f110766;
    public static final int gw_pro_tpms_la_long=0x7f110767;
    public static final int gw_pro_tpms_label_numaxles=0x7f110768;
    public static final int gw_pro_tpms_label_numsensors=0x7f110769;
    public static final int gw_pro_tpms_label_numspares=0x7f11076a;
    public static final int gw_pro_tpms_label_sensor=0x7f11076b;
    public static final int gw_pro_tpms_label_spares=0x7f11076c;
    public static final int gw_pro_tpms_label_twintires=0x7f11076d;
    public static final int gw_pro_tpms_label_type=0x7f11076e;
    public static final int gw_pro_tpms_li=0x7f11076f;
    public static final int gw_pro_tpms_li_long=0x7f110770;
    public static final int gw_pro_tpms_nosensor=0x7f110771;
    public static final int gw_pro_tpms_ra=0x7f110772;
    public static final int gw_pro_tpms_ra_long=0x7f110773;
    public static final int gw_pro_tpms_ri=0x7f110774;
    public static final int gw_pro_tpms_ri_long=0x7f110775;
    public static final int gw_pro_tpms_scan_sensor=0x7f110776;
    public static final int gw_pro_tpms_select_sensor=0x7f110777;
    public static final int gw_pro_tpms_show_rssi=0x7f110778;
    public static final int gw_pro_tpms_type_ebs_provided=0x7f110779;
    public static final int gw_pro_tpms_type_idem=0x7f11077a;
    public static final int gw_pro_tpms_type_wabco_ivtm=0x7f11077b;
    public static final int gw_pro_tpms_typeaxles_hint=0x7f11077c;
    public static final int gw_pro_track_interval=0x7f11077d;
    public static final int gw_pro_trc_abort_calibration=0x7f11077e;
    public static final int gw_pro_trc_abort_title=0x7f11077f;
    public static final int gw_pro_trc_abortresume_p1=0x7f110780;
    public static final int gw_pro_trc_abortresume_p2=0x7f110781;
    public static final int gw_pro_trc_askresume=0x7f110782;
    public static final int gw_pro_trc_chassisnumber=0x7f110783;
    public static final int gw_pro_trc_confirmabort=0x7f110784;
    public static final int gw_pro_trc_confirmsave=0x7f110785;
    public static final int gw_pro_trc_dorestart=0x7f110786;
    public static final int gw_pro_trc_doresume=0x7f110787;
    public static final int gw_pro_trc_enableedit=0x7f110788;
    public static final int gw_pro_trc_enableedit_hint=0x7f110789;
    public static final int gw_pro_trc_foundresume=0x7f11078a;
    public static final int gw_pro_trc_institute=0x7f11078b;
    public static final int gw_pro_trc_last_calib=0x7f11078c;
    public static final int gw_pro_trc_licence_plate=0x7f11078d;
    public static final int gw_pro_trc_offset=0x7f11078e;
    public static final int gw_pro_trc_pdf_date=0x7f11078f;
    public static final int gw_pro_trc_pdf_location=0x7f110790;
    public static final int gw_pro_trc_pdf_maxdevpha=0x7f110791;
    public static final int gw_pro_trc_pdf_maxdevstd=0x7f110792;
    public static final int gw_pro_trc_pdf_obusn=0x7f110793;
    public static final int gw_pro_trc_pdf_offset=0x7f110794;
    public static final int gw_pro_trc_pdf_refman=0x7f110795;
    public static final int gw_pro_trc_pdf_refsn=0x7f110796;
    public static final int gw_pro_trc_pdf_reftemp=0x7f110797;
    public static final int gw_pro_trc_pdf_sensorid=0x7f110798;
    public static final int gw_pro_trc_pdf_sensortemp=0x7f110799;
    public static final int gw_pro_trc_refvalue=0x7f11079a;
    public static final int gw_pro_trc_save_calibration=0x7f11079b;
    public static final int gw_pro_trc_state_savedata=0x7f11079c;
    public static final int gw_pro_trc_state_started=0x7f11079d;
    public static final int gw_pro_trc_timestamp=0x7f11079e;
    public static final int gw_pro_use_pin=0x7f11079f;
    public static final int gw_pro_wifi_delete_other_networks=0x7f1107a0;
    public static final int gw_pro_wifi_dialog_already_connected=0x7f1107a1;
    public static final int gw_pro_wifi_dialog_enable_wifi_now=0x7f1107a2;
    public static final int gw_pro_wifi_dialog_no_networks=0x7f1107a3;
    public static final int gw_pro_wifi_dialog_title=0x7f1107a4;
    public static final int gw_pro_wifi_dialog_toast_part_1=0x7f1107a5;
    public static final int gw_pro_wifi_dialog_toast_part_2=0x7f1107a6;
    public static final int gw_pro_wifi_note=0x7f1107a7;
    public static final int gw_pro_wifi_only_needed_network=0x7f1107a8;
    public static final int gw_pro_wifi_pls_remove=0x7f1107a9;
    public static final int gw_pro_wifi_toast_suggestion_nok=0x7f1107aa;
    public static final int gw_pro_wifi_toast_suggestion_nok_state=0x7f1107ab;
    public static final int gw_pro_wifi_toast_suggestion_ok=0x7f1107ac;
    public static final int gw_pro_wireless_1wire=0x7f1107ad;
    public static final int gw_pro_wireless_ble=0x7f1107ae;
    public static final int gw_pro_wrong_pin=0x7f1107af;
    public static final int gw_template_label_optional=0x7f1107b0;
    public static final int gw_truckid_coupled_truck=0x7f1107b1;
    public static final int gw_truckid_enabledstate=0x7f1107b2;
    public static final int gw_truckid_found_tags=0x7f1107b3;
    public static final int gw_truckid_hint=0x7f1107b4;
    public static final int gwpro_activation_or=0x7f1107b5;
    public static final int gwpro_btn_back=0x7f1107b6;
    public static final int gwpro_btn_complete=0x7f1107b7;
    public static final int gwpro_btn_next=0x7f1107b8;
    public static final int gwpro_change_config=0x7f1107b9;
    public static final int gwpro_check4updates=0x7f1107ba;
    public static final int gwpro_config_changed=0x7f1107bb;
    public static final int gwpro_config_incomplete=0x7f1107bc;
    public static final int gwpro_config_incomplete_confirm=0x7f1107bd;
    public static final int gwpro_config_reset=0x7f1107be;
    public static final int gwpro_eb_type=0x7f1107bf;
    public static final int gwpro_ebs_auto=0x7f1107c0;
    public static final int gwpro_ebs_auto_always=0x7f1107c1;
    public static final int gwpro_ebs_bpw_haldex=0x7f1107c2;
    public static final int gwpro_ebs_confirm_selection=0x7f1107c3;
    public static final int gwpro_ebs_confirm_selection_alt=0x7f1107c4;
    public static final int gwpro_ebs_knorr=0x7f1107c5;
    public static final int gwpro_ebs_obutype=0x7f1107c6;
    public static final int gwpro_ebs_unkown=0x7f1107c7;
    public static final int gwpro_ebs_wabco=0x7f1107c8;
    public static final int gwpro_enter_code=0x7f1107c9;
    public static final int gwpro_expert_message=0x7f1107ca;
    public static final int gwpro_expert_mode=0x7f1107cb;
    public static final int gwpro_expert_mode_off=0x7f1107cc;
    public static final int gwpro_expert_popup=0x7f1107cd;
    public static final int gwpro_expert_wrongpw=0x7f1107ce;
    public static final int gwpro_hint_categories_incomplete=0x7f1107cf;
    public static final int gwpro_inout_func_anain=0x7f1107d0;
    public static final int gwpro_inout_func_coolunit=0x7f1107d1;
    public static final int gwpro_inout_func_digin=0x7f1107d2;
    public static final int gwpro_inout_func_digout=0x7f1107d3;
    public static final int gwpro_inout_func_doorlock=0x7f1107d4;
    public static final int gwpro_inout_func_doorstate=0x7f1107d5;
    public static final int gwpro_inout_func_error=0x7f1107d6;
    public static final int gwpro_inout_func_fuellevel=0x7f1107d7;
    public static final int gwpro_inout_func_fuelreserve=0x7f1107d8;
    public static final int gwpro_inout_func_ign=0x7f1107d9;
    public static final int gwpro_inout_func_none=0x7f1107da;
    public static final int gwpro_inout_func_tankcover=0x7f1107db;
    public static final int gwpro_inout_func_unkown=0x7f1107dc;
    public static final int gwpro_inout_label_ana=0x7f1107dd;
    public static final int gwpro_inout_label_anain=0x7f1107de;
    public static final int gwpro_inout_label_bt=0x7f1107df;
    public static final int gwpro_inout_label_btin=0x7f1107e0;
    public static final int gwpro_inout_label_dig=0x7f1107e1;
    public static final int gwpro_inout_label_digin=0x7f1107e2;
    public static final int gwpro_inout_label_diginout=0x7f1107e3;
    public static final int gwpro_inout_label_function=0x7f1107e4;
    public static final int gwpro_inout_label_numfreebt=0x7f1107e5;
    public static final int gwpro_inout_label_sensorid=0x7f1107e6;
    public static final int gwpro_install_device=0x7f1107e7;
    public static final int gwpro_label_obu=0x7f1107e8;
    public static final int gwpro_load_appconfig=0x7f1107e9;
    public static final int gwpro_logging_end=0x7f1107ea;
    public static final int gwpro_logging_file=0x7f1107eb;
    public static final int gwpro_logging_nofile=0x7f1107ec;
    public static final int gwpro_logging_start=0x7f1107ed;
    public static final int gwpro_noconn_hint_req=0x7f1107ee;
    public static final int gwpro_note_data_not_available=0x7f1107ef;
    public static final int gwpro_params_title=0x7f1107f0;
    public static final int gwpro_qr_scan=0x7f1107f1;
    public static final int gwpro_read_params=0x7f1107f2;
    public static final int gwpro_read_signals=0x7f1107f3;
    public static final int gwpro_refresh_btn=0x7f1107f4;
    public static final int gwpro_temprec_noidset=0x7f1107f5;
    public static final int gwpro_temprec_notdetected=0x7f1107f6;
    public static final int gwpro_tpms_configuretire=0x7f1107f7;
    public static final int gwpro_tpms_invalid_nominal_pressure=0x7f1107f8;
    public static final int gwpro_tpms_max_num_sensors=0x7f1107f9;
    public static final int gwpro_tpms_nompres_notallequal=0x7f1107fa;
    public static final int gwpro_tpms_nompres_notallset=0x7f1107fb;
    public static final int gwpro_tpms_nompres_setall=0x7f1107fc;
    public static final int gwpro_tpms_nompres_setaxle=0x7f1107fd;
    public static final int gwpro_tpms_nompres_settire=0x7f1107fe;
    public static final int gwpro_tpms_nompress=0x7f1107ff;
    public static final int gwpro_tpms_nompress_bar=0x7f110800;
    public static final int gwpro_tpms_nompress_configure=0x7f110801;
    public static final int gwpro_tpms_nompress_report=0x7f110802;
    public static final int gwpro_update_internethint=0x7f110803;
    public static final int haecker_info1=0x7f110804;
    public static final int haecker_info2=0x7f110805;
    public static final int haecker_infotext=0x7f110806;
    public static final int haecker_label_time=0x7f110807;
    public static final int haecker_more_info=0x7f110808;
    public static final int haecker_shipm_barcode=0x7f110809;
    public static final int haecker_shipm_btn_error=0x7f11080a;
    public static final int haecker_shipm_btn_reset=0x7f11080b;
    public static final int haecker_shipm_desc=0x7f11080c;
    public static final int haecker_shipm_pos=0x7f11080d;
    public static final int haecker_shipm_status=0x7f11080e;
    public static final int haecker_shipment=0x7f11080f;
    public static final int haecker_shipment_setstate=0x7f110810;
    public static final int haecker_shipment_state_confirm=0x7f110811;
    public static final int haecker_shipment_state_confirm_ok=0x7f110812;
    public static final int haecker_shipment_state_confirm_reset=0x7f110813;
    public static final int haecker_shipment_state_error_dmg=0x7f110814;
    public static final int haecker_shipment_state_error_dmgreturn=0x7f110815;
    public static final int haecker_shipment_state_error_notfound=0x7f110816;
    public static final int haecker_shipment_state_error_rejected=0x7f110817;
    public static final int haecker_shipment_state_label_error=0x7f110818;
    public static final int haecker_shipment_state_ok=0x7f110819;
    public static final int haecker_shipment_state_open=0x7f11081a;
    public static final int haecker_shipment_state_title_error=0x7f11081b;
    public static final int haecker_shipment_state_unknown=0x7f11081c;
    public static final int heading_driver_info=0x7f11081d;
    public static final int heading_quit_app=0x7f11081e;
    public static final int headline_contact=0x7f11081f;
    public static final int hint_diagnostics_wait4report=0x7f110822;
    public static final int hint_enter_name=0x7f110823;
    public static final int hint_install_pdf_viewer=0x7f110824;
    public static final int hint_password=0x7f110825;
    public static final int hint_record_audio=0x7f110826;
    public static final int hint_username=0x7f110827;
    public static final int ignition=0x7f11082a;
    public static final int igurt_alarm_msg=0x7f11082b;
    public static final int igurt_alarm_type_label=0x7f11082c;
    public static final int igurt_alarmhint=0x7f11082d;
    public static final int igurt_dan=0x7f11082e;
    public static final int igurt_enable_bt=0x7f11082f;
    public static final int igurt_label=0x7f110830;
    public static final int igurt_label_activate=0x7f110831;
    public static final int igurt_label_active=0x7f110832;
    public static final int igurt_label_active_short=0x7f110833;
    public static final int igurt_label_alarm=0x7f110834;
    public static final int igurt_label_alarmhint=0x7f110835;
    public static final int igurt_label_change_perc=0x7f110836;
    public static final int igurt_label_curvalue=0x7f110837;
    public static final int igurt_label_details=0x7f110838;
    public static final int igurt_label_id=0x7f110839;
    public static final int igurt_label_targetvalue=0x7f11083a;
    public static final int igurt_label_targetvalue_short=0x7f11083b;
    public static final int igurt_no_bt=0x7f11083c;
    public static final int igurt_no_btle=0x7f11083d;
    public static final int igurt_nodata=0x7f11083e;
    public static final int igurt_noperm=0x7f11083f;
    public static final int igurt_show_igurt_menu=0x7f110840;
    public static final int igurt_timestamp_label=0x7f110841;
    public static final int igurt_timestamp_warning_old=0x7f110842;
    public static final int igurt_title_alarm=0x7f110843;
    public static final int igurt_title_all=0x7f110844;
    public static final int import_export=0x7f110845;
    public static final int important_notice=0x7f110847;
    public static final int impressum_app_description=0x7f110848;
    public static final int impressum_app_info=0x7f110849;
    public static final int in_progress=0x7f11084a;
    public static final int info_all_temps_in_dc=0x7f11084b;
    public static final int info_small_screens=0x7f11084c;
    public static final int invalid_value=0x7f11084d;
    public static final int job=0x7f11084f;
    public static final int job_arrived=0x7f110850;
    public static final int job_collect=0x7f110851;
    public static final int job_deliver=0x7f110852;
    public static final int job_description=0x7f110853;
    public static final int job_gh_autocancel_nonepicked=0x7f110854;
    public static final int job_gh_drop_all_passengers=0x7f110855;
    public static final int job_gh_drop_passenger=0x7f110856;
    public static final int job_gh_droped_passenger=0x7f110857;
    public static final int job_gh_notdrop_all_passengers=0x7f110858;
    public static final int job_gh_notdrop_passenger=0x7f110859;
    public static final int job_gh_notdroped_passenger=0x7f11085a;
    public static final int job_gh_notpick_all_passengers=0x7f11085b;
    public static final int job_gh_notpick_passenger=0x7f11085c;
    public static final int job_gh_notpicked_passenger=0x7f11085d;
    public static final int job_gh_pick_all_passengers=0x7f11085e;
    public static final int job_gh_pick_passenger=0x7f11085f;
    public static final int job_gh_picked_passenger=0x7f110860;
    public static final int job_gh_todo_passengers=0x7f110861;
    public static final int job_scheduled_end=0x7f110862;
    public static final int job_scheduled_start=0x7f110863;
    public static final int job_service=0x7f110864;
    public static final int job_unload_depot=0x7f110866;
    public static final int jobs=0x7f110867;
    public static final int key_not_valid=0x7f110868;
    public static final int label_SZM=0x7f110869;
    public static final int label_app_eula=0x7f11086a;
    public static final int label_arrival_time=0x7f11086b;
    public static final int label_block_work_drv_left=0x7f11086c;
    public static final int label_block_work_drv_used=0x7f11086d;
    public static final int label_block_working_time_used=0x7f11086e;
    public static final int label_brake_lining=0x7f11086f;
    public static final int label_ccg_abortreason=0x7f110870;
    public static final int label_chose_end_time=0x7f110871;
    public static final int label_chose_start_time=0x7f110872;
    public static final int label_company=0x7f110873;
    public static final int label_customer=0x7f110874;
    public static final int label_destination=0x7f110875;
    public static final int label_digital_speed=0x7f110876;
    public static final int label_driver=0x7f110877;
    public static final int label_edittext_note=0x7f110878;
    public static final int label_evaporator=0x7f110879;
    public static final int label_evaporator_temperature=0x7f11087a;
    public static final int label_export=0x7f11087b;
    public static final int label_gw_basic=0x7f11087c;
    public static final int label_gw_pro=0x7f11087d;
    public static final int label_idem=0x7f11087e;
    public static final int label_idem_city=0x7f11087f;
    public static final int label_idem_dats=0x7f110880;
    public static final int label_idem_str=0x7f110881;
    public static final int label_idem_support=0x7f110882;
    public static final int label_idem_support_mail=0x7f110883;
    public static final int label_idem_support_tel=0x7f110884;

        public static final int label_idem_tel = 0x7f110885;
        public static final int label_import = 0x7f110886;
        public static final int label_import_template = 0x7f110887;
        public static final int label_inlet_air = 0x7f110888;
        public static final int label_last_driving_data_time = 0x7f110889;
        public static final int label_lock_status = 0x7f11088a;
        public static final int label_mode = 0x7f11088b;
        public static final int label_name = 0x7f11088c;
        public static final int label_open = 0x7f11088d;
        public static final int label_outlet_air = 0x7f11088e;
        public static final int label_pause_in = 0x7f11088f;
        public static final int label_pause_stop = 0x7f110890;
        public static final int label_petrol = 0x7f110891;
        public static final int label_planned_date = 0x7f110892;
        public static final int label_position = 0x7f110893;
        public static final int label_quick_access = 0x7f110894;
        public static final int label_recent_events = 0x7f110895;
        public static final int label_refid = 0x7f110896;
        public static final int label_remaining_drive_time = 0x7f110897;
        public static final int label_resume_stop = 0x7f110898;
        public static final int label_return_air_temperature = 0x7f110899;
        public static final int label_saddle_ls = 0x7f11089a;
        public static final int label_setpoint = 0x7f11089b;
        public static final int label_setpoints = 0x7f11089c;
        public static final int label_shipments = 0x7f11089d;
        public static final int label_simcard_id = 0x7f11089e;
        public static final int label_status = 0x7f11089f;
        public static final int label_stop = 0x7f1108a0;
        public static final int label_stop_onhold = 0x7f1108a1;
        public static final int label_stop_paused = 0x7f1108a2;
        public static final int label_stop_state_onhold = 0x7f1108a3;
        public static final int label_supply_air_temperature = 0x7f1108a4;
        public static final int label_temp1 = 0x7f1108a5;
        public static final int label_temp_assets = 0x7f1108a6;
        public static final int label_temp_change_period = 0x7f1108a7;
        public static final int label_temp_end_date = 0x7f1108a8;
        public static final int label_temp_hours = 0x7f1108a9;
        public static final int label_temp_last = 0x7f1108aa;
        public static final int label_temp_period = 0x7f1108ab;
        public static final int label_temp_profile = 0x7f1108ac;
        public static final int label_temp_start_date = 0x7f1108ad;
        public static final int label_temp_today = 0x7f1108ae;
        public static final int label_temperature = 0x7f1108af;
        public static final int label_tempmonitor = 0x7f1108b0;
        public static final int label_tire_bar = 0x7f1108b1;
        public static final int label_tire_temperature = 0x7f1108b2;
        public static final int label_tmps = 0x7f1108b3;
        public static final int label_total = 0x7f1108b4;
        public static final int label_tour_nr = 0x7f1108b5;
        public static final int label_trailer = 0x7f1108b6;
        public static final int label_trailer_semi = 0x7f1108b7;
        public static final int label_vehicle = 0x7f1108b8;
        public static final int lastest_data_format_error = 0x7f1108b9;
        public static final int lc_add_shipment = 0x7f1108ba;
        public static final int lc_add_shipment_bc_len = 0x7f1108bb;
        public static final int lc_added_shipment_label = 0x7f1108bc;
        public static final int lc_amount_loading_equipment_in = 0x7f1108bd;
        public static final int lc_amount_loading_equipment_out = 0x7f1108be;
        public static final int lc_changed_asset = 0x7f1108bf;
        public static final int lc_cutomer_not_found = 0x7f1108c0;
        public static final int lc_dc_photos_trailer = 0x7f1108c1;
        public static final int lc_dc_photos_truck = 0x7f1108c2;
        public static final int lc_eu_pal = 0x7f1108c3;
        public static final int lc_eu_rahmen = 0x7f1108c4;
        public static final int lc_gitterboxen = 0x7f1108c5;
        public static final int lc_invalid_barcode = 0x7f1108c6;
        public static final int lc_job_with_scan = 0x7f1108c7;
        public static final int lc_label_goods_damage_report = 0x7f1108c8;
        public static final int lc_loading_equipment_type = 0x7f1108c9;
        public static final int lc_misc = 0x7f1108ca;
        public static final int lc_no_trailer = 0x7f1108cb;
        public static final int lc_one_way_pallet = 0x7f1108cc;
        public static final int lc_open_shipment_error = 0x7f1108cd;
        public static final int lc_rollcontainer = 0x7f1108ce;
        public static final int lc_sbb_deckel = 0x7f1108cf;
        public static final int lc_scan_trailer = 0x7f1108d0;
        public static final int lc_scan_truck = 0x7f1108d1;
        public static final int lc_scan_vehicle = 0x7f1108d2;
        public static final int lc_ship_added = 0x7f1108d3;
        public static final int lc_ship_not_added = 0x7f1108d4;
        public static final int lc_ship_pls_add_data = 0x7f1108d5;
        public static final int lc_shipment_defective = 0x7f1108d6;
        public static final int lc_shipment_notes = 0x7f1108d7;
        public static final int lc_shipment_refused = 0x7f1108d8;
        public static final int lc_stop_deposit = 0x7f1108d9;
        public static final int lc_stop_deposit_allowed = 0x7f1108da;
        public static final int lc_stop_deposit_note = 0x7f1108db;
        public static final int lc_stop_deposit_photo = 0x7f1108dc;
        public static final int lc_stopinfo = 0x7f1108dd;
        public static final int leclerc_damage_report_header = 0x7f1108de;
        public static final int leclerc_info1_label_fzg = 0x7f1108df;
        public static final int leclerc_info2_label_trailer = 0x7f1108e0;
        public static final int leclerc_oversized_cb_label = 0x7f1108e1;
        public static final int leclerc_oversized_text_label = 0x7f1108e2;
        public static final int leclerc_priority_time_1 = 0x7f1108e3;
        public static final int leclerc_priority_time_11 = 0x7f1108e4;
        public static final int leclerc_priority_time_12a = 0x7f1108e5;
        public static final int leclerc_priority_time_12z = 0x7f1108e6;
        public static final int leclerc_priority_time_2 = 0x7f1108e7;
        public static final int leclerc_priority_time_3 = 0x7f1108e8;
        public static final int leclerc_priority_time_5a = 0x7f1108e9;
        public static final int leclerc_priority_time_5z = 0x7f1108ea;
        public static final int leclerc_priority_time_6a = 0x7f1108eb;
        public static final int leclerc_priority_time_6z = 0x7f1108ec;
        public static final int leclerc_sign_hardcopy = 0x7f1108ed;
        public static final int leclerc_tk_driveridmissing = 0x7f1108ee;
        public static final int leclerc_tk_failed = 0x7f1108ef;
        public static final int leclerc_tk_noconntoobu = 0x7f1108f0;
        public static final int leclerc_tk_notloggedin = 0x7f1108f1;
        public static final int leclerc_tk_obudriver = 0x7f1108f2;
        public static final int leclerc_tk_otherdriverid = 0x7f1108f3;
        public static final int leclerc_tk_sysnote_label = 0x7f1108f4;
        public static final int leclerc_tk_sysnote_nodriver = 0x7f1108f5;
        public static final int leclerc_tk_sysnote_otherdriver = 0x7f1108f6;
        public static final int leclerc_tk_wrongconfig = 0x7f1108f7;
        public static final int load_data = 0x7f1108f8;
        public static final int load_type = 0x7f1108f9;
        public static final int loading = 0x7f1108fa;
        public static final int loading_end = 0x7f1108fc;
        public static final int loading_equipment = 0x7f1108fd;
        public static final int loading_start = 0x7f1108fe;
        public static final int login = 0x7f1108ff;
        public static final int login_company = 0x7f110900;
        public static final int login_err_general = 0x7f110901;
        public static final int login_err_noconnection = 0x7f110902;
        public static final int login_err_wrongconfig = 0x7f110903;
        public static final int login_footer = 0x7f110904;
        public static final int login_password = 0x7f110905;
        public static final int login_requested = 0x7f110906;
        public static final int login_stayloggedin = 0x7f110907;
        public static final int login_user = 0x7f110908;
        public static final int login_welcome = 0x7f110909;
        public static final int logout_confirm_popup = 0x7f11090a;
        public static final int maint_asset_name = 0x7f11090b;
        public static final int maint_obu_type = 0x7f11090c;
        public static final int maint_rs232_carrier_adv = 0x7f11090d;
        public static final int maint_rs232_carrier_controller = 0x7f11090e;
        public static final int maint_rs232_carrier_std = 0x7f11090f;
        public static final int manufacturer = 0x7f110910;
        public static final int map = 0x7f110911;
        public static final int map_nodata = 0x7f110912;
        public static final int map_tab_nodata = 0x7f110913;
        public static final int max = 0x7f110928;
        public static final int menu_close_app = 0x7f110929;
        public static final int menu_misc = 0x7f11092a;
        public static final int message = 0x7f11092b;
        public static final int message_load_asset_list_failed = 0x7f11092d;
        public static final int message_no_asset_selected = 0x7f11092e;
        public static final int message_other_initial = 0x7f11092f;
        public static final int message_own_initial = 0x7f110930;
        public static final int message_tour_canceled = 0x7f110931;
        public static final int messages_send = 0x7f110932;
        public static final int messaging_confirm_delete_all = 0x7f110933;
        public static final int messaging_delete_hint = 0x7f110934;
        public static final int messaging_delete_hint_message = 0x7f110935;
        public static final int messaging_message_deleted = 0x7f110936;
        public static final int messaging_message_undo = 0x7f110937;
        public static final int messaging_messages_deleted = 0x7f110938;
        public static final int mileageInKm = 0x7f110939;
        public static final int minutes = 0x7f11093a;
        public static final int missing_permissions_updater_app = 0x7f11093b;
        public static final int missing_permissions_updater_app_koegel = 0x7f11093c;
        public static final int module_na = 0x7f11093d;
        public static final int moving_devices = 0x7f11093e;
        public static final int msg_barcode_not_in_list = 0x7f11093f;
        public static final int msg_selected_wifi = 0x7f110940;
        public static final int msg_stop_finished = 0x7f110941;
        public static final int msg_stop_inactive = 0x7f110942;
        public static final int msg_temp_favs_saved = 0x7f110943;
        public static final int multiple_alerts = 0x7f110967;
        public static final int name = 0x7f110968;
        public static final int nav_drawer_help = 0x7f110969;
        public static final int nav_drawer_item_documents = 0x7f11096a;
        public static final int navdrawer_dashboard = 0x7f11096b;
        public static final int navdrawer_diagnostics = 0x7f11096c;
        public static final int navdrawer_eco = 0x7f11096d;
        public static final int navdrawer_logout = 0x7f11096e;
        public static final int navdrawer_messages = 0x7f11096f;
        public static final int navdrawer_navigation = 0x7f110970;
        public static final int navdrawer_settings = 0x7f110971;
        public static final int navdrawer_status = 0x7f110972;
        public static final int navdrawer_tour = 0x7f110973;
        public static final int navdrawer_trailer = 0x7f110974;
        public static final int navdrawer_vehicle = 0x7f110975;
        public static final int navi_cancel_info = 0x7f110976;
        public static final int navi_cancel_title = 0x7f110977;
        public static final int navi_not_available_obu = 0x7f110978;
        public static final int navi_not_installed = 0x7f110979;
        public static final int navictrl_restart_after_settings = 0x7f11097a;
        public static final int navigate = 0x7f11097b;
        public static final int next_actions = 0x7f11097c;
        public static final int no = 0x7f11097d;
        public static final int no_alerts = 0x7f11097e;
        public static final int no_asset_selected = 0x7f11097f;
        public static final int no_broadcast = 0x7f110980;
        public static final int no_connection_to_box = 0x7f110981;
        public static final int no_connection_to_server = 0x7f110982;
        public static final int no_gps_hint = 0x7f110983;
        public static final int no_messages = 0x7f110984;
        public static final int no_parking_space = 0x7f110985;
        public static final int no_permission_external_storage = 0x7f110986;
        public static final int no_template = 0x7f110987;
        public static final int no_vehicle = 0x7f110988;
        public static final int no_your_next_stop = 0x7f110989;
        public static final int nobilia_bemerkung = 0x7f11098a;
        public static final int nobilia_collis = 0x7f11098b;
        public static final int nobilia_end_custbreak = 0x7f11098c;
        public static final int nobilia_enter_tourno = 0x7f11098d;
        public static final int nobilia_ladung = 0x7f11098e;
        public static final int nobilia_laststop = 0x7f11098f;
        public static final int nobilia_return_trip = 0x7f110990;
        public static final int nobilia_start_custbreak = 0x7f110991;
        public static final int nobilia_zeiten = 0x7f110992;
        public static final int nobilia_zfahrt_entlade = 0x7f110993;
        public static final int nobilia_zfahrt_warte = 0x7f110994;
        public static final int none = 0x7f110995;
        public static final int not_available_in_demomode = 0x7f110996;
        public static final int not_implemented_yet = 0x7f110997;
        public static final int not_logged_in = 0x7f110998;
        public static final int notconnected = 0x7f110999;
        public static final int notification_action_close_companion = 0x7f11099a;
        public static final int notification_action_close_companion_koegel = 0x7f11099b;
        public static final int notification_action_close_connect = 0x7f11099c;
        public static final int notification_action_close_fleetdev = 0x7f11099d;
        public static final int notification_action_close_maintanance = 0x7f11099e;
        public static final int notification_action_close_sl_app = 0x7f11099f;
        public static final int notification_action_close_sl_app_koegel = 0x7f1109a0;
        public static final int notification_action_close_trailer_app = 0x7f1109a1;
        public static final int notification_changed_actual_tour_text = 0x7f1109a2;
        public static final int notification_changed_other_tour_text = 0x7f1109a3;
        public static final int notification_new_alarm = 0x7f1109a4;
        public static final int notification_new_job_text = 0x7f1109a5;
        public static final int notification_new_msg = 0x7f1109a6;
        public static final int notification_new_sysnote = 0x7f1109a7;
        public static final int notification_new_tour_text = 0x7f1109a8;
        public static final int number_of_entries = 0x7f1109a9;
        public static final int number_of_entries_15 = 0x7f1109aa;
        public static final int number_of_entries_5 = 0x7f1109ab;
        public static final int number_of_entries_60 = 0x7f1109ac;
        public static final int off = 0x7f1109ad;
        public static final int offline_hint = 0x7f1109ae;
        public static final int on = 0x7f1109af;
        public static final int only1activetourallowed = 0x7f1109b0;
        public static final int open_conn_mgr = 0x7f1109b1;
        public static final int open_drawer = 0x7f1109b2;
        public static final int open_shipments_warning = 0x7f1109b3;
        public static final int option_ok = 0x7f1109b4;
        public static final int other = 0x7f1109bf;
        public static final int own_asset_id = 0x7f1109c0;
        public static final int pause = 0x7f1109c6;
        public static final int perm_show_notif = 0x7f1109c7;
        public static final int perm_show_notif_text = 0x7f1109c8;
        public static final int permission_android_settings_and_restart = 0x7f1109c9;
        public static final int permission_check = 0x7f1109ca;
        public static final int permission_promt = 0x7f1109cb;
        public static final int permission_status_info = 0x7f1109cc;
        public static final int permission_status_info_android_settings = 0x7f1109cd;
        public static final int photo = 0x7f1109ce;
        public static final int pistor_break = 0x7f1109cf;
        public static final int pistor_callback_request = 0x7f1109d0;
        public static final int pistor_coffee = 0x7f1109d1;
        public static final int pistor_complaint = 0x7f1109d2;
        public static final int pistor_complaint_01 = 0x7f1109d3;
        public static final int pistor_complaint_02 = 0x7f1109d4;
        public static final int pistor_complaint_03 = 0x7f1109d5;
        public static final int pistor_complaint_04 = 0x7f1109d6;
        public static final int pistor_complaint_05 = 0x7f1109d7;
        public static final int pistor_complaint_06 = 0x7f1109d8;
        public static final int pistor_complaint_07 = 0x7f1109d9;
        public static final int pistor_complaint_08 = 0x7f1109da;
        public static final int pistor_complaint_09 = 0x7f1109db;
        public static final int pistor_diable_tasks_after_signature = 0x7f1109dc;
        public static final int pistor_disable_tasks_after_verify = 0x7f1109dd;
        public static final int pistor_jobstate_1 = 0x7f1109de;
        public static final int pistor_jobstate_11 = 0x7f1109df;
        public static final int pistor_jobstate_12 = 0x7f1109e0;
        public static final int pistor_jobstate_14 = 0x7f1109e1;
        public static final int pistor_jobstate_5 = 0x7f1109e2;
        public static final int pistor_jobstate_6 = 0x7f1109e3;
        public static final int pistor_jobstate_7 = 0x7f1109e4;
        public static final int pistor_jobstate_8 = 0x7f1109e5;
        public static final int pistor_jobstate_9 = 0x7f1109e6;
        public static final int pistor_label_lhm = 0x7f1109e7;
        public static final int pistor_location_issue = 0x7f1109e8;
        public static final int pistor_pfandgebinde = 0x7f1109e9;
        public static final int pistor_pfandgebinde_typ = 0x7f1109ea;
        public static final int pistor_sign_already_sent = 0x7f1109eb;
        public static final int pistor_sign_datetime = 0x7f1109ec;
        public static final int pistor_start_loading = 0x7f1109ed;
        public static final int pistor_start_unloading = 0x7f1109ee;
        public static final int pistor_tourstart_done = 0x7f1109ef;
        public static final int pistor_tourstart_kontrolle = 0x7f1109f0;
        public static final int pistor_tourstart_todo = 0x7f1109f1;
        public static final int pistor_tourstart_vorkuehlung = 0x7f1109f2;
        public static final int pistor_traffic_jam = 0x7f1109f3;
        public static final int pistor_transport = 0x7f1109f4;
        public static final int pistor_verification = 0x7f1109f5;
        public static final int place = 0x7f1109f6;
        public static final int please_connect_wifi_via_settings = 0x7f1109f7;
        public static final int please_remove_known_network = 0x7f1109f8;
        public static final int please_wait = 0x7f1109f9;
        public static final int police_check = 0x7f1109fa;
        public static final int pref_conn_settings = 0x7f1109fb;
        public static final int pref_conn_settings_host = 0x7f1109fc;
        public static final int pref_conn_settings_port = 0x7f1109fd;
        public static final int pref_diagnostics_report = 0x7f1109fe;
        public static final int pref_enable_logfiles_active = 0x7f1109ff;
        public static final int pref_enable_logfiles_inactive = 0x7f110a00;
        public static final int pref_enable_logfiles_title = 0x7f110a01;
        public static final int pref_language_title = 0x7f110a02;
        public static final int pref_launch_on_boot_title = 0x7f110a03;
        public static final int pref_wifi_title = 0x7f110a04;
        public static final int problem = 0x7f110a05;
        public static final int problem_description = 0x7f110a06;
        public static final int problem_photo = 0x7f110a07;
        public static final int problem_product_goods_damaged = 0x7f110a08;
        public static final int problem_product_goods_incomplete = 0x7f110a09;
        public static final int problem_product_goods_missing = 0x7f110a0a;
        public static final int problem_product_goods_refused = 0x7f110a0b;
        public static final int problem_products_documents_missing = 0x7f110a0c;
        public static final int problem_products_payment_refused = 0x7f110a0d;
        public static final int problems = 0x7f110a0e;
        public static final int profile_label_break_day = 0x7f110a0f;
        public static final int profile_label_driving = 0x7f110a10;
        public static final int profile_label_driving_day = 0x7f110a11;
        public static final int profile_label_driving_time_daily = 0x7f110a12;
        public static final int profile_label_extension = 0x7f110a13;
        public static final int profile_label_next_week = 0x7f110a14;
        public static final int profile_label_reduction = 0x7f110a15;
        public static final int profile_label_state = 0x7f110a16;
        public static final int profile_rank = 0x7f110a17;
        public static final int profile_tab_driving_time_actual = 0x7f110a18;
        public static final int profile_tab_driving_time_week = 0x7f110a19;
        public static final int profile_tab_general = 0x7f110a1a;
        public static final int profile_totalScore = 0x7f110a1b;
        public static final int quantity_correction = 0x7f110a1e;
        public static final int reason = 0x7f110a22;
        public static final int recent_events_na = 0x7f110a23;
        public static final int recent_events_new = 0x7f110a24;
        public static final int recent_events_show_more = 0x7f110a25;
        public static final int refresh_interval = 0x7f110a26;
        public static final int refresh_interval_10m = 0x7f110a27;
        public static final int refresh_interval_15m = 0x7f110a28;
        public static final int refresh_interval_1m = 0x7f110a29;
        public static final int refresh_interval_30s = 0x7f110a2a;
        public static final int refresh_interval_5m = 0x7f110a2b;
        public static final int refresh_interval_off = 0x7f110a2c;
        public static final int refuel = 0x7f110a2d;
        public static final int refuel_amount_with_unit = 0x7f110a2e;
        public static final int refuel_card = 0x7f110a2f;
        public static final int refuel_card_agip = 0x7f110a30;
        public static final int refuel_card_aral = 0x7f110a31;
        public static final int refuel_card_as24 = 0x7f110a32;
        public static final int refuel_card_avia = 0x7f110a33;
        public static final int refuel_card_bell = 0x7f110a34;
        public static final int refuel_card_bp = 0x7f110a35;
        public static final int refuel_card_cash = 0x7f110a36;
        public static final int refuel_card_coop = 0x7f110a37;
        public static final int refuel_card_credit = 0x7f110a38;
        public static final int refuel_card_dkv = 0x7f110a39;
        public static final int refuel_card_dkv_svg = 0x7f110a3a;
        public static final int refuel_card_esso = 0x7f110a3b;
        public static final int refuel_card_frigofgh = 0x7f110a3c;
        public static final int refuel_card_frigolausen = 0x7f110a3d;
        public static final int refuel_card_ids = 0x7f110a3e;
        public static final int refuel_card_jet = 0x7f110a3f;
        public static final int refuel_card_none = 0x7f110a40;
        public static final int refuel_card_omv = 0x7f110a41;
        public static final int refuel_card_other = 0x7f110a42;
        public static final int refuel_card_private = 0x7f110a43;
        public static final int refuel_card_shell = 0x7f110a44;
        public static final int refuel_card_simond = 0x7f110a45;
        public static final int refuel_card_tcm = 0x7f110a46;
        public static final int refuel_card_total = 0x7f110a47;
        public static final int refuel_card_uta = 0x7f110a48;
        public static final int refuel_driver_name = 0x7f110a49;
        public static final int refuel_price = 0x7f110a4a;
        public static final int refuel_type = 0x7f110a4b;
        public static final int refuel_type_adblue = 0x7f110a4c;
        public static final int refuel_type_cng = 0x7f110a4d;
        public static final int refuel_type_diesel = 0x7f110a4e;
        public static final int refuel_type_hydrogen = 0x7f110a4f;
        public static final int refuel_type_lpg = 0x7f110a50;
        public static final int refuel_type_none = 0x7f110a51;
        public static final int refuel_type_normal = 0x7f110a52;
        public static final int refuel_type_super = 0x7f110a53;
        public static final int refueling_send = 0x7f110a54;
        public static final int refueling_trailer = 0x7f110a55;
        public static final int refueling_truck = 0x7f110a56;
        public static final int reject = 0x7f110a57;
        public static final int reject_stop_confirm = 0x7f110a58;
        public static final int rejected = 0x7f110a59;
        public static final int remote_update_info_text = 0x7f110a5a;
        public static final int remote_update_koegel_info_text = 0x7f110a5b;
        public static final int remove_wifi_connection = 0x7f110a5c;
        public static final int reports_not_available = 0x7f110a5d;
        public static final int request_timed_out = 0x7f110a5e;
        public static final int requested = 0x7f110a5f;
        public static final int requesting_asset_name = 0x7f110a60;
        public static final int resume = 0x7f110a61;
        public static final int rlu_driving_constraint_blcok = 0x7f110a62;
        public static final int rlu_driving_constraint_block = 0x7f110a63;
        public static final int rlu_driving_constraint_block_work = 0x7f110a64;
        public static final int rlu_driving_constraint_day = 0x7f110a65;
        public static final int rlu_driving_constraint_double_week = 0x7f110a66;
        public static final int rlu_driving_constraint_shift_end = 0x7f110a67;
        public static final int rlu_driving_constraint_week = 0x7f110a68;
        public static final int rlu_driving_constraint_week_rest = 0x7f110a69;
        public static final int rlu_driving_constraint_work_time_day = 0x7f110a6a;
        public static final int rlz_data_sync = 0x7f110a6b;
        public static final int rlz_day_rest_time = 0x7f110a6c;
        public static final int rlz_feature_not_activated_toast = 0x7f110a6d;

        public static final int rlz_hint_data_general = 0x7f110a6e;
        public static final int rlz_hint_data_old_1 = 0x7f110a6f;
        public static final int rlz_hint_data_old_2 = 0x7f110a70;
        public static final int rlz_hint_data_old_3 = 0x7f110a71;
        public static final int rlz_hint_driving_no_data = 0x7f110a72;
        public static final int rlz_hint_rest_no_data = 0x7f110a73;
        public static final int rlz_hint_working = 0x7f110a74;
        public static final int rlz_label_all_driving_time_extensions_possible = 0x7f110a75;
        public static final int rlz_label_block_driving_time_remaining = 0x7f110a76;
        public static final int rlz_label_blocklenkzeit = 0x7f110a77;
        public static final int rlz_label_break_times = 0x7f110a78;
        public static final int rlz_label_current_day = 0x7f110a79;
        public static final int rlz_label_current_week = 0x7f110a7a;
        public static final int rlz_label_day_driving_time_remaining = 0x7f110a7b;
        public static final int rlz_label_driving_time = 0x7f110a7c;
        public static final int rlz_label_driving_times = 0x7f110a7d;
        public static final int rlz_label_one_driving_time_extensions_possible = 0x7f110a7e;
        public static final int rlz_label_one_reduction_possible = 0x7f110a7f;
        public static final int rlz_label_one_reduction_possible_short = 0x7f110a80;
        public static final int rlz_label_remaining_driving_time_2_weeks = 0x7f110a81;
        public static final int rlz_label_remaining_driving_time_week = 0x7f110a82;
        public static final int rlz_label_remaining_working_time_current_two_weeks = 0x7f110a83;
        public static final int rlz_label_remaining_working_time_this_week = 0x7f110a84;
        public static final int rlz_label_rest_times = 0x7f110a85;
        public static final int rlz_label_shift_end = 0x7f110a86;
        public static final int rlz_label_shift_start = 0x7f110a87;
        public static final int rlz_label_sum_working_time_today = 0x7f110a88;
        public static final int rlz_label_three_reductions_possible = 0x7f110a89;
        public static final int rlz_label_two_driving_time_extensions_possible = 0x7f110a8a;
        public static final int rlz_label_two_reductions_possible = 0x7f110a8b;
        public static final int rlz_label_unit_hour = 0x7f110a8c;
        public static final int rlz_label_unit_minute = 0x7f110a8d;
        public static final int rlz_label_working_time_week_used = 0x7f110a8e;
        public static final int rlz_label_working_times = 0x7f110a8f;
        public static final int rlz_label_workingtime = 0x7f110a90;
        public static final int rlz_label_zero_reductions_possible = 0x7f110a91;
        public static final int rlz_offset_warning = 0x7f110a92;
        public static final int rlz_refresh_loading = 0x7f110a93;
        public static final int rlz_refresh_now = 0x7f110a94;
        public static final int rlz_reset_driver_data = 0x7f110a95;
        public static final int rlz_reset_hint = 0x7f110a96;
        public static final int rlz_reset_now = 0x7f110a97;
        public static final int rlz_reset_question = 0x7f110a98;
        public static final int rlz_searching_driver = 0x7f110a99;
        public static final int rlz_sum_day_driving_and_work = 0x7f110a9a;
        public static final int rlz_title_break = 0x7f110a9b;
        public static final int roof_both = 0x7f110a9c;
        public static final int roof_closed = 0x7f110a9d;
        public static final int roof_left = 0x7f110a9e;
        public static final int roof_right = 0x7f110a9f;
        public static final int rtmp_fuellevel = 0x7f110aa0;
        public static final int rtmp_nodata = 0x7f110aa1;
        public static final int rtmp_notimestamp = 0x7f110aa2;
        public static final int rtmp_outdated = 0x7f110aa3;
        public static final int ru_app_name = 0x7f110aa4;
        public static final int ru_auto_scroll = 0x7f110aa5;
        public static final int ru_btn_clear_list = 0x7f110aa6;
        public static final int ru_btn_search_updates = 0x7f110aa7;
        public static final int ru_btn_show_logs = 0x7f110aa8;
        public static final int ru_btn_show_update_details = 0x7f110aa9;
        public static final int ru_btn_start_search = 0x7f110aaa;
        public static final int ru_dialog_allow_installation = 0x7f110aab;
        public static final int ru_dialog_allow_installation_koegel = 0x7f110aac;
        public static final int ru_download_completed = 0x7f110aad;
        public static final int ru_download_started = 0x7f110aae;
        public static final int ru_downloading = 0x7f110aaf;
        public static final int ru_enter_pw = 0x7f110ab0;
        public static final int ru_enter_update_channel = 0x7f110ab1;
        public static final int ru_hint_missing_installatin_permission = 0x7f110ab2;
        public static final int ru_inactive_or_installing = 0x7f110ab3;
        public static final int ru_is_running_bg = 0x7f110ab4;
        public static final int ru_label_cnt_found_updates = 0x7f110ab5;
        public static final int ru_label_update_app_variant = 0x7f110ab6;
        public static final int ru_label_update_channel = 0x7f110ab7;
        public static final int ru_label_update_details = 0x7f110ab8;
        public static final int ru_label_update_flavor = 0x7f110ab9;
        public static final int ru_label_update_logs = 0x7f110aba;
        public static final int ru_label_update_state = 0x7f110abb;
        public static final int ru_msg_search_started = 0x7f110abc;
        public static final int ru_msg_wrong_state = 0x7f110abd;
        public static final int ru_permission_status_info = 0x7f110abe;
        public static final int ru_permission_status_info_android_settings = 0x7f110abf;
        public static final int ru_update_channel = 0x7f110ac0;
        public static final int ru_update_events = 0x7f110ac1;
        public static final int save = 0x7f110ac2;
        public static final int scalabrin_accept_job = 0x7f110ac3;
        public static final int scalabrin_add_photo = 0x7f110ac4;
        public static final int scalabrin_additional_empties = 0x7f110ac5;
        public static final int scalabrin_arrival = 0x7f110ac6;
        public static final int scalabrin_begin_waitingtime = 0x7f110ac7;
        public static final int scalabrin_complete_job = 0x7f110ac8;
        public static final int scalabrin_contact_name = 0x7f110ac9;
        public static final int scalabrin_container = 0x7f110aca;
        public static final int scalabrin_container_action = 0x7f110acb;
        public static final int scalabrin_container_disposal = 0x7f110acc;
        public static final int scalabrin_date = 0x7f110acd;
        public static final int scalabrin_delivery_address = 0x7f110ace;
        public static final int scalabrin_deviating_fraction = 0x7f110acf;
        public static final int scalabrin_deviation = 0x7f110ad0;
        public static final int scalabrin_different_container_type = 0x7f110ad1;
        public static final int scalabrin_disposer = 0x7f110ad2;
        public static final int scalabrin_emptying_order = 0x7f110ad3;
        public static final int scalabrin_export_container = 0x7f110ad4;
        public static final int scalabrin_fraction = 0x7f110ad5;
        public static final int scalabrin_job_description = 0x7f110ad6;
        public static final int scalabrin_leave_customer = 0x7f110ad7;
        public static final int scalabrin_minicontainer_disposal = 0x7f110ad8;
        public static final int scalabrin_number = 0x7f110ad9;
        public static final int scalabrin_pic_deviation = 0x7f110ada;
        public static final int scalabrin_pic_special_event = 0x7f110adb;
        public static final int scalabrin_reject_job = 0x7f110adc;
        public static final int scalabrin_service_order = 0x7f110add;
        public static final int scalabrin_special_events = 0x7f110ade;
        public static final int scalabrin_start_stop = 0x7f110adf;
        public static final int scalabrin_weight = 0x7f110ae0;
        public static final int scalabring_end_waiting_time = 0x7f110ae1;
        public static final int scan = 0x7f110ae2;
        public static final int scan_qr_code = 0x7f110ae3;
        public static final int scan_wifi_error = 0x7f110ae4;
        public static final int scancode_gentoast = 0x7f110ae5;
        public static final int scancode_notatrailer = 0x7f110ae6;
        public static final int scancode_notawifi = 0x7f110ae7;
        public static final int sclabrin_reject_stop_confirm = 0x7f110ae8;
        public static final int searching_for_devices = 0x7f110aea;
        public static final int see_products = 0x7f110aeb;
        public static final int see_tour_info = 0x7f110aec;
        public static final int select_asset = 0x7f110aed;
        public static final int select_chat_partner = 0x7f110aee;
        public static final int select_task = 0x7f110aef;
        public static final int select_tour = 0x7f110af0;
        public static final int select_trailer = 0x7f110af1;
        public static final int select_vehicle = 0x7f110af2;
        public static final int selected_asset = 0x7f110af3;
        public static final int send = 0x7f110af4;
        public static final int serialnumber = 0x7f110af5;
        public static final int serviceDistance = 0x7f110af6;
        public static final int service_app_config_hint1_ebpms = 0x7f110af7;
        public static final int service_app_config_hint2_ebpms = 0x7f110af8;
        public static final int service_app_diagnostics_hint_ebpms = 0x7f110af9;
        public static final int service_app_digin1_wake_up_label = 0x7f110afa;
        public static final int service_app_download_idem_update = 0x7f110afb;
        public static final int service_app_ebpms_lastmaint = 0x7f110afc;
        public static final int service_app_ebpms_liftaxle_lowered = 0x7f110afd;
        public static final int service_app_ebpms_liftaxle_raised = 0x7f110afe;
        public static final int service_app_ebpms_lining_nok = 0x7f110aff;
        public static final int service_app_ebpms_lining_ok = 0x7f110b00;
        public static final int service_app_fixedgps_hint = 0x7f110b01;
        public static final int service_app_fixedgps_refresh = 0x7f110b02;
        public static final int service_app_fixedgpspos = 0x7f110b03;
        public static final int service_app_fixedpos_disabled = 0x7f110b04;
        public static final int service_app_fixedpos_droid = 0x7f110b05;
        public static final int service_app_fixedpos_instloc = 0x7f110b06;
        public static final int service_app_fixedpos_missing = 0x7f110b07;
        public static final int service_app_fixedpos_obu = 0x7f110b08;
        public static final int service_app_fixedpos_saved = 0x7f110b09;
        public static final int service_app_fixedpos_searching = 0x7f110b0a;
        public static final int service_app_fixedposwrongtype = 0x7f110b0b;
        public static final int service_app_gps_pos = 0x7f110b0c;
        public static final int service_app_idem_update_headline = 0x7f110b0d;
        public static final int service_app_info_text_idem_update1 = 0x7f110b0e;
        public static final int service_app_info_text_idem_update2 = 0x7f110b0f;
        public static final int service_app_install_nok = 0x7f110b10;
        public static final int service_app_install_ok = 0x7f110b11;
        public static final int service_app_install_showreport = 0x7f110b12;
        public static final int service_app_install_state = 0x7f110b13;
        public static final int service_app_no_update_app = 0x7f110b14;
        public static final int service_app_report_saved = 0x7f110b15;
        public static final int service_app_resetebpms_confirm = 0x7f110b16;
        public static final int service_app_resetebpms_info1 = 0x7f110b17;
        public static final int service_app_resetebpms_info2 = 0x7f110b18;
        public static final int service_app_resetebpms_info3 = 0x7f110b19;
        public static final int service_app_resetebpms_now = 0x7f110b1a;
        public static final int service_app_resetebpms_title = 0x7f110b1b;
        public static final int service_app_save_report = 0x7f110b1c;
        public static final int service_app_tpms_max_reader_hint = 0x7f110b1d;
        public static final int service_app_tpms_spare_tire_not_possible = 0x7f110b1e;
        public static final int service_app_tpms_standalone = 0x7f110b1f;
        public static final int service_app_tpms_standalone_hint = 0x7f110b20;
        public static final int service_app_wabco_dtc_label = 0x7f110b21;
        public static final int service_app_warning_ebpms = 0x7f110b22;
        public static final int service_box_exchange = 0x7f110b23;
        public static final int service_boxexchange_cb = 0x7f110b24;
        public static final int service_exchange_incorrect = 0x7f110b25;
        public static final int service_exchange_nok = 0x7f110b26;
        public static final int service_exchange_ok = 0x7f110b27;
        public static final int service_exchange_req = 0x7f110b28;
        public static final int service_exchange_unknown = 0x7f110b29;
        public static final int service_hint_sn_needed = 0x7f110b2a;
        public static final int service_needs_permissions = 0x7f110b2b;
        public static final int service_perm_location = 0x7f110b2c;
        public static final int service_perm_location_hint = 0x7f110b2d;
        public static final int service_perm_location_text = 0x7f110b2e;
        public static final int service_perm_nearbydevs = 0x7f110b2f;
        public static final int service_perm_nearbydevs_a12issue = 0x7f110b30;
        public static final int service_perm_nearbydevs_text = 0x7f110b31;
        public static final int service_perm_phone = 0x7f110b32;
        public static final int service_perm_phone_text = 0x7f110b33;
        public static final int service_perm_storage = 0x7f110b34;
        public static final int service_perm_storage_text = 0x7f110b35;
        public static final int settings_advanced_settings_cat = 0x7f110b36;
        public static final int settings_advanced_settings_show = 0x7f110b37;
        public static final int settings_category_general = 0x7f110b38;
        public static final int settings_category_info = 0x7f110b39;
        public static final int settings_label_device_id = 0x7f110b3a;
        public static final int settings_nav_app_copilot = 0x7f110b3b;
        public static final int settings_nav_app_cpik = 0x7f110b3c;
        public static final int settings_nav_app_google = 0x7f110b3d;
        public static final int settings_nav_app_sygic = 0x7f110b3e;
        public static final int settings_navigation_app_title = 0x7f110b3f;
        public static final int settings_navigation_identifier = 0x7f110b40;
        public static final int settings_password_dialog_message = 0x7f110b41;
        public static final int settings_password_dialog_title = 0x7f110b42;
        public static final int settings_personalize_driver = 0x7f110b43;
        public static final int settings_personalize_driver_id_summary = 0x7f110b44;
        public static final int settings_personalize_driver_name_summary = 0x7f110b45;
        public static final int settings_personalize_id = 0x7f110b46;
        public static final int settings_personalize_id_dialog = 0x7f110b47;
        public static final int settings_personalize_label = 0x7f110b48;
        public static final int settings_personalize_name_dialog = 0x7f110b49;
        public static final int settings_select_asset = 0x7f110b4a;
        public static final int settings_select_asset_save_filter = 0x7f110b4b;
        public static final int settings_srvrname_port = 0x7f110b4c;
        public static final int settings_version = 0x7f110b4d;
        public static final int shipment = 0x7f110b4e;
        public static final int shipment_number = 0x7f110b4f;
        public static final int shipments_lc_label = 0x7f110b50;
        public static final int shipments_lc_label_anzstpl = 0x7f110b51;
        public static final int shipments_lc_label_bez = 0x7f110b52;
        public static final int shipments_lc_label_empf = 0x7f110b53;
        public static final int shipments_lc_label_info = 0x7f110b54;
        public static final int shipments_lc_label_pst = 0x7f110b55;
        public static final int shipments_lc_label_ref = 0x7f110b56;
        public static final int shipments_lc_label_temprange = 0x7f110b57;
        public static final int shipments_lc_state_nichtverl = 0x7f110b58;
        public static final int shipments_lc_state_nichtzug = 0x7f110b59;
        public static final int shipments_lc_state_teilverl = 0x7f110b5a;
        public static final int shipments_lc_state_teilzug = 0x7f110b5b;
        public static final int shipments_lc_state_verladen = 0x7f110b5c;
        public static final int shipments_lc_state_zugest = 0x7f110b5d;
        public static final int shipments_lc_text_no_shipments = 0x7f110b5e;
        public static final int shop_closed = 0x7f110b5f;
        public static final int shop_not_accessible = 0x7f110b60;
        public static final int shop_not_found = 0x7f110b61;
        public static final int show_only_active_stops = 0x7f110b62;
        public static final int sign = 0x7f110b63;
        public static final int sign_here = 0x7f110b64;
        public static final int signals = 0x7f110b65;
        public static final int signature = 0x7f110b66;
        public static final int sl_autologout_toast_part1 = 0x7f110b67;
        public static final int sl_autologout_toast_part2 = 0x7f110b68;
        public static final int sl_coupling_request_state = 0x7f110b69;
        public static final int sl_temp_door_legend = 0x7f110b6a;
        public static final int sl_temp_pdf_legend_title = 0x7f110b6b;
        public static final int sl_temp_sp_legend = 0x7f110b6c;
        public static final int spinner_please_select_option = 0x7f110b6d;
        public static final int splash_screen_headline_1 = 0x7f110b6e;
        public static final int splash_screen_headline_2 = 0x7f110b6f;
        public static final int splash_screen_text_1 = 0x7f110b70;
        public static final int splash_screen_text_2 = 0x7f110b71;
        public static final int standalone_app_closing_alert_message = 0x7f110b72;
        public static final int standalone_app_closing_notifcation = 0x7f110b73;
        public static final int start = 0x7f110b74;
        public static final int start_installation = 0x7f110b75;
        public static final int start_navigation = 0x7f110b76;
        public static final int start_signal_update = 0x7f110b77;
        public static final int start_task = 0x7f110b78;
        public static final int start_tour = 0x7f110b79;
        public static final int start_work = 0x7f110b7a;
        public static final int status_offline = 0x7f110b7c;
        public static final int status_online = 0x7f110b7d;
        public static final int stop_reject_button = 0x7f110b7e;
        public static final int stop_working = 0x7f110b7f;
        public static final int stoplist_show_on_map = 0x7f110b80;
        public static final int submit = 0x7f110b81;
        public static final int submit_problem = 0x7f110b82;
        public static final int sygic_no_wifi = 0x7f110b83;
        public static final int sygic_res_failure = 0x7f110b84;
        public static final int sygic_res_success = 0x7f110b85;
        public static final int sygic_res_wait = 0x7f110b86;
        public static final int sysnote_content_scanctrl_missing = 0x7f110b87;
        public static final int sysnote_crit_tour = 0x7f110b88;
        public static final int sysnote_crit_tourstop = 0x7f110b89;
        public static final int sysnote_critical = 0x7f110b8a;
        public static final int sysnote_critical_multiple = 0x7f110b8b;
        public static final int sysnote_info_noentries = 0x7f110b8c;
        public static final int sysnote_msg_stop_cancelled = 0x7f110b8d;
        public static final int sysnote_msg_stop_cancelled_popup = 0x7f110b8e;
        public static final int sysnote_msg_tour_cancelled = 0x7f110b8f;
        public static final int sysnote_msg_tour_cancelled_popup = 0x7f110b90;
        public static final int sysnote_title_scanctrl_missing = 0x7f110b91;
        public static final int sysnote_type_orders = 0x7f110b92;
        public static final int sysnote_type_unkown = 0x7f110b93;
        public static final int sysnotes_button_delete_all = 0x7f110b94;
        public static final int sysnotes_title = 0x7f110b95;
        public static final int tab_title_brake_pad_wear = 0x7f110b96;
        public static final int tab_title_door_lock = 0x7f110b97;
        public static final int tab_title_elevating_roof = 0x7f110b98;
        public static final int tab_title_fuel = 0x7f110b99;
        public static final int tab_title_general = 0x7f110b9a;
        public static final int tab_title_temperatures = 0x7f110b9b;
        public static final int tail_class_cantileverlift = 0x7f110b9c;
        public static final int tail_class_columnlift = 0x7f110b9d;
        public static final int tail_class_double_sliderlift = 0x7f110b9e;
        public static final int tail_class_parallelarmlift = 0x7f110b9f;
        public static final int tail_class_railgatelift = 0x7f110ba0;
        public static final int tail_class_single_sliderlift = 0x7f110ba1;
        public static final int tail_class_tuckunderlift = 0x7f110ba2;
        public static final int tail_control_locked = 0x7f110ba3;
        public static final int tail_control_unlocked = 0x7f110ba4;
        public static final int tail_lift_class = 0x7f110ba5;
        public static final int tail_lift_control = 0x7f110ba6;
        public static final int tail_lift_hardware_version = 0x7f110ba7;
        public static final int tail_lift_lock = 0x7f110ba8;
        public static final int tail_lift_locked = 0x7f110ba9;
        public static final int tail_lift_manufacturer = 0x7f110baa;
        public static final int tail_lift_manufacturer_baer = 0x7f110bab;
        public static final int tail_lift_measurement_time = 0x7f110bac;
        public static final int tail_lift_operating_cycles = 0x7f110bad;
        public static final int tail_lift_operating_hours = 0x7f110bae;
        public static final int tail_lift_position = 0x7f110baf;
        public static final int tail_lift_serial_number = 0x7f110bb0;
        public static final int tail_lift_service = 0x7f110bb1;
        public static final int tail_lift_software_version = 0x7f110bb2;
        public static final int tail_lift_time = 0x7f110bb3;
        public static final int tail_lift_title = 0x7f110bb4;
        public static final int tail_lift_unlock = 0x7f110bb5;
        public static final int tail_lift_unlocked = 0x7f110bb6;
        public static final int tail_position_between_height_and_ground = 0x7f110bb7;
        public static final int tail_position_closed = 0x7f110bb8;
        public static final int tail_position_driving = 0x7f110bb9;
        public static final int tail_position_floorbed_height = 0x7f110bba;
        public static final int tail_position_ground = 0x7f110bbb;
        public static final int tail_position_not_stowed = 0x7f110bbc;
        public static final int tail_position_open = 0x7f110bbd;
        public static final int tail_position_stowed = 0x7f110bbe;
        public static final int tail_position_working = 0x7f110bbf;
        public static final int tccalarm_asset = 0x7f110bc0;
        public static final int tccalarm_changed_remotely = 0x7f110bc1;
        public static final int tccalarm_lostalarm = 0x7f110bc2;
        public static final int tccalarm_lostasset = 0x7f110bc3;
        public static final int tccalarm_request_timeout = 0x7f110bc4;
        public static final int tccalarm_sensor = 0x7f110bc5;
        public static final int tccalarm_sysnote_title = 0x7f110bc6;
        public static final int tccalarm_wait4data = 0x7f110bc7;
        public static final int telemetry = 0x7f110bc8;
        public static final int telemetry_active = 0x7f110bc9;
        public static final int telemetry_hint = 0x7f110bca;
        public static final int telemetry_inactive = 0x7f110bcb;
        public static final int telemetry_permission = 0x7f110bcc;
        public static final int temp_activate_favs_label = 0x7f110bcd;
        public static final int temp_favs_label = 0x7f110bce;
        public static final int temp_label_change_date = 0x7f110bcf;
        public static final int temp_label_time = 0x7f110bd0;
        public static final int temp_log_bt_disabled = 0x7f110bd1;
        public static final int temp_log_btn_create_pdf_report = 0x7f110bd2;
        public static final int temp_log_cooling_active = 0x7f110bd3;
        public static final int temp_log_cooling_inactive = 0x7f110bd4;
        public static final int temp_log_data_received = 0x7f110bd5;
        public static final int temp_log_door = 0x7f110bd6;
        public static final int temp_log_hint_long_text = 0x7f110bd7;
        public static final int temp_log_hint_unit = 0x7f110bd8;
        public static final int temp_log_label_coupled = 0x7f110bd9;
        public static final int temp_log_label_door1 = 0x7f110bda;
        public static final int temp_log_label_door2 = 0x7f110bdb;
        public static final int temp_log_label_door3 = 0x7f110bdc;
        public static final int temp_log_label_print_log = 0x7f110bdd;
        public static final int temp_log_label_sp1 = 0x7f110bde;
        public static final int temp_log_label_sp2 = 0x7f110bdf;
        public static final int temp_log_label_sp3 = 0x7f110be0;
        public static final int temp_log_label_t1 = 0x7f110be1;
        public static final int temp_log_label_t2 = 0x7f110be2;
        public static final int temp_log_label_t3 = 0x7f110be3;
        public static final int temp_log_label_t4 = 0x7f110be4;
        public static final int temp_log_label_t5 = 0x7f110be5;
        public static final int temp_log_label_t6 = 0x7f110be6;
        public static final int temp_log_msg_no_printer_available = 0x7f110be7;
        public static final int temp_log_msg_printer_turned_off = 0x7f110be8;
        public static final int temp_log_no_bt = 0x7f110be9;
        public static final int temp_log_paired_devices = 0x7f110bea;
        public static final int temp_log_print_with_zebra = 0x7f110beb;
        public static final int temp_log_setpoint = 0x7f110bec;
        public static final int temp_log_temp = 0x7f110bed;
        public static final int temp_log_temperature = 0x7f110bee;
        public static final int temp_log_temperature_report = 0x7f110bef;

		public static final int temperature=0x7f110bf8;
		public static final int temperature_log=0x7f110c09;
		public static final int temperature_coolunit_na=0x7f110bfa;
		public static final int temperature_coolunit_active=0x7f110bf9;
		public static final int temperature_setpoints_label=0x7f110c0d;
		public static final int temperature_setpoints_na=0x7f110c0e;
		public static final int temperature_details_label=0x7f110bfb;
		public static final int temperature_profile=0x7f110c0b;
		public static final int temperature_timestamp_label=0x7f110c0f;
		public static final int temperature_timestamp_warning_old=0x7f110c11;
		public static final int temperature_timestamp_warning_nodata=0x7f110c10;
		public static final int temperature_label_hour=0x7f110c08;
		public static final int temperature_duration_hours_6=0x7f110bff;
		public static final int temperature_duration_hours_12=0x7f110bfc;
		public static final int temperature_duration_hours_24=0x7f110bfd;
		public static final int temperature_duration_hours_48=0x7f110bfe;
		public static final int temperature_end_0=0x7f110c00;
		public static final int temperature_end_1=0x7f110c01;
		public static final int temperature_end_2=0x7f110c03;
		public static final int temperature_end_3=0x7f110c05;
		public static final int temperature_end_6=0x7f110c06;
		public static final int temperature_end_12=0x7f110c02;
		public static final int temperature_end_24=0x7f110c04;
		public static final int temp_view_zoomed=0x7f110bf7;
		public static final int temp_view_compact=0x7f110bf6;
		public static final int temp_position_start=0x7f110bf1;
		public static final int temp_position_end=0x7f110bf0;
		public static final int temp_range_temp_range_label=0x7f110bf2;
		public static final int temp_ranges_deactivated_toast_text=0x7f110bf3;
		public static final int temp_save_favs_label=0x7f110bf5;
		public static final int temp_report_dialog_text=0x7f110bf4;
		public static final int temperature_report_title_page1=0x7f110c0c;
		public static final int temperature_fuellevel=0x7f110c07;
		public static final int temperature_nofuellevelsensor=0x7f110c0a;
		public static final int temperature_widget_nofuellevelsensor=0x7f110c12;
		public static final int temperatures_alarm_c1=0x7f110c13;
		public static final int temperatures_alarm_c2=0x7f110c3e;
		public static final int temperatures_alarm_c3=0x7f110c4f;
		public static final int temperatures_alarm_c11=0x7f110c1e;
		public static final int temperatures_alarm_c12=0x7f110c21;
		public static final int temperatures_alarm_c13=0x7f110c2b;
		public static final int temperatures_alarm_c14=0x7f110c36;
		public static final int temperatures_alarm_c15=0x7f110c39;
		public static final int temperatures_alarm_c16=0x7f110c3a;
		public static final int temperatures_alarm_c17=0x7f110c3b;
		public static final int temperatures_alarm_c18=0x7f110c3c;
		public static final int temperatures_alarm_c19=0x7f110c3d;
		public static final int temperatures_alarm_c20=0x7f110c3f;
		public static final int temperatures_alarm_c22=0x7f110c40;
		public static final int temperatures_alarm_c23=0x7f110c49;
		public static final int temperatures_alarm_c27=0x7f110c4d;
		public static final int temperatures_alarm_c28=0x7f110c4e;
		public static final int temperatures_alarm_c30=0x7f110c50;
		public static final int temperatures_alarm_c31=0x7f110c51;
		public static final int temperatures_alarm_c32=0x7f110c52;
		public static final int temperatures_alarm_c34=0x7f110c53;
		public static final int temperatures_alarm_c35=0x7f110c54;
		public static final int temperatures_alarm_c36=0x7f110c55;
		public static final int temperatures_alarm_c37=0x7f110c56;
		public static final int temperatures_alarm_c38=0x7f110c57;
		public static final int temperatures_alarm_c39=0x7f110c58;
		public static final int temperatures_alarm_c40=0x7f110c59;
		public static final int temperatures_alarm_c41=0x7f110c5a;
		public static final int temperatures_alarm_c51=0x7f110c5b;
		public static final int temperatures_alarm_c53=0x7f110c5c;
		public static final int temperatures_alarm_c54=0x7f110c5d;
		public static final int temperatures_alarm_c55=0x7f110c5e;
		public static final int temperatures_alarm_c56=0x7f110c5f;
		public static final int temperatures_alarm_c57=0x7f110c60;
		public static final int temperatures_alarm_c58=0x7f110c61;
		public static final int temperatures_alarm_c59=0x7f110c62;
		public static final int temperatures_alarm_c60=0x7f110c63;
		public static final int temperatures_alarm_c61=0x7f110c64;
		public static final int temperatures_alarm_c62=0x7f110c65;
		public static final int temperatures_alarm_c63=0x7f110c66;
		public static final int temperatures_alarm_c71=0x7f110c67;
		public static final int temperatures_alarm_c72=0x7f110c68;
		public static final int temperatures_alarm_c73=0x7f110c69;
		public static final int temperatures_alarm_c75=0x7f110c6a;
		public static final int temperatures_alarm_c76=0x7f110c6b;
		public static final int temperatures_alarm_c77=0x7f110c6c;
		public static final int temperatures_alarm_c78=0x7f110c6d;
		public static final int temperatures_alarm_c79=0x7f110c6e;
		public static final int temperatures_alarm_c81=0x7f110c6f;
		public static final int temperatures_alarm_c82=0x7f110c70;
		public static final int temperatures_alarm_c83=0x7f110c71;
		public static final int temperatures_alarm_c84=0x7f110c72;
		public static final int temperatures_alarm_c85=0x7f110c73;
		public static final int temperatures_alarm_c86=0x7f110c74;
		public static final int temperatures_alarm_c87=0x7f110c75;
		public static final int temperatures_alarm_c88=0x7f110c76;
		public static final int temperatures_alarm_c89=0x7f110c77;
		public static final int temperatures_alarm_c90=0x7f110c78;
		public static final int temperatures_alarm_c91=0x7f110c79;
		public static final int temperatures_alarm_c92=0x7f110c7a;
		public static final int temperatures_alarm_c93=0x7f110c7b;
		public static final int temperatures_alarm_c94=0x7f110c7c;
		public static final int temperatures_alarm_c95=0x7f110c7d;
		public static final int temperatures_alarm_c96=0x7f110c7e;
		public static final int temperatures_alarm_c97=0x7f110c7f;
		public static final int temperatures_alarm_c98=0x7f110c80;
		public static final int temperatures_alarm_c99=0x7f110c81;
		public static final int temperatures_alarm_c100=0x7f110c14;
		public static final int temperatures_alarm_c101=0x7f110c15;
		public static final int temperatures_alarm_c102=0x7f110c16;
		public static final int temperatures_alarm_c103=0x7f110c17;
		public static final int temperatures_alarm_c104=0x7f110c18;
		public static final int temperatures_alarm_c105=0x7f110c19;
		public static final int temperatures_alarm_c106=0x7f110c1a;
		public static final int temperatures_alarm_c107=0x7f110c1b;
		public static final int temperatures_alarm_c108=0x7f110c1c;
		public static final int temperatures_alarm_c109=0x7f110c1d;
		public static final int temperatures_alarm_c110=0x7f110c1f;
		public static final int temperatures_alarm_c111=0x7f110c20;
		public static final int temperatures_alarm_c121=0x7f110c22;
		public static final int temperatures_alarm_c122=0x7f110c23;
		public static final int temperatures_alarm_c123=0x7f110c24;
		public static final int temperatures_alarm_c124=0x7f110c25;
		public static final int temperatures_alarm_c125=0x7f110c26;
		public static final int temperatures_alarm_c126=0x7f110c27;
		public static final int temperatures_alarm_c127=0x7f110c28;
		public static final int temperatures_alarm_c128=0x7f110c29;
		public static final int temperatures_alarm_c129=0x7f110c2a;
		public static final int temperatures_alarm_c130=0x7f110c2c;
		public static final int temperatures_alarm_c131=0x7f110c2d;
		public static final int temperatures_alarm_c132=0x7f110c2e;
		public static final int temperatures_alarm_c133=0x7f110c2f;
		public static final int temperatures_alarm_c134=0x7f110c30;
		public static final int temperatures_alarm_c135=0x7f110c31;
		public static final int temperatures_alarm_c136=0x7f110c32;
		public static final int temperatures_alarm_c137=0x7f110c33;
		public static final int temperatures_alarm_c138=0x7f110c34;
		public static final int temperatures_alarm_c139=0x7f110c35;
		public static final int temperatures_alarm_c140=0x7f110c37;
		public static final int temperatures_alarm_c141=0x7f110c38;
		public static final int temperatures_alarm_c222=0x7f110c41;
		public static final int temperatures_alarm_c223=0x7f110c42;
		public static final int temperatures_alarm_c224=0x7f110c43;
		public static final int temperatures_alarm_c225=0x7f110c44;
		public static final int temperatures_alarm_c226=0x7f110c45;
		public static final int temperatures_alarm_c227=0x7f110c46;
		public static final int temperatures_alarm_c228=0x7f110c47;
		public static final int temperatures_alarm_c229=0x7f110c48;
		public static final int temperatures_alarm_c230=0x7f110c4a;
		public static final int temperatures_alarm_c232=0x7f110c4b;
		public static final int temperatures_alarm_c249=0x7f110c4c;
		public static final int temperatures_alarm_fb1=0x7f110c82;
		public static final int temperatures_alarm_fb10=0x7f110c83;
		public static final int temperatures_alarm_fb11=0x7f110c84;
		public static final int temperatures_alarm_fb12=0x7f110c85;
		public static final int temperatures_alarm_fb13=0x7f110c86;
		public static final int temperatures_alarm_fb14=0x7f110c87;
		public static final int temperatures_alarm_fb15=0x7f110c88;
		public static final int temperatures_alarm_fb16=0x7f110c89;
		public static final int temperatures_alarm_fb17=0x7f110c8a;
		public static final int temperatures_alarm_fb18=0x7f110c8b;
		public static final int temperatures_alarm_fb19=0x7f110c8c;
		public static final int temperatures_alarm_fb2=0x7f110c8d;
		public static final int temperatures_alarm_fb20=0x7f110c8e;
		public static final int temperatures_alarm_fb21=0x7f110c8f;
		public static final int temperatures_alarm_fb22=0x7f110c90;
		public static final int temperatures_alarm_fb23=0x7f110c91;
		public static final int temperatures_alarm_fb24=0x7f110c92;
		public static final int temperatures_alarm_fb25=0x7f110c93;
		public static final int temperatures_alarm_fb26=0x7f110c94;
		public static final int temperatures_alarm_fb27=0x7f110c95;
		public static final int temperatures_alarm_fb28=0x7f110c96;
		public static final int temperatures_alarm_fb29=0x7f110c97;
		public static final int temperatures_alarm_fb3=0x7f110c98;
		public static final int temperatures_alarm_fb30=0x7f110c99;
		public static final int temperatures_alarm_fb31=0x7f110c9a;
		public static final int temperatures_alarm_fb32=0x7f110c9b;
		public static final int temperatures_alarm_fb33=0x7f110c9c;
		public static final int temperatures_alarm_fb34=0x7f110c9d;
		public static final int temperatures_alarm_fb35=0x7f110c9e;
		public static final int temperatures_alarm_fb36=0x7f110c9f;
		public static final int temperatures_alarm_fb37=0x7f110ca0;
		public static final int temperatures_alarm_fb38=0x7f110ca1;
		public static final int temperatures_alarm_fb39=0x7f110ca2;
		public static final int temperatures_alarm_fb4=0x7f110ca3;
		public static final int temperatures_alarm_fb40=0x7f110ca4;
		public static final int temperatures_alarm_fb41=0x7f110ca5;
		public static final int temperatures_alarm_fb42=0x7f110ca6;
		public static final int temperatures_alarm_fb43=0x7f110ca7;
		public static final int temperatures_alarm_fb44=0x7f110ca8;
		public static final int temperatures_alarm_fb45=0x7f110ca9;
		public static final int temperatures_alarm_fb46=0x7f110caa;
		public static final int temperatures_alarm_fb47=0x7f110cab;
		public static final int temperatures_alarm_fb48=0x7f110cac;
		public static final int temperatures_alarm_fb49=0x7f110cad;
		public static final int temperatures_alarm_fb5=0x7f110cae;
		public static final int temperatures_alarm_fb50=0x7f110caf;
		public static final int temperatures_alarm_fb51=0x7f110cb0;
		public static final int temperatures_alarm_fb52=0x7f110cb1;
		public static final int temperatures_alarm_fb53=0x7f110cb2;
		public static final int temperatures_alarm_fb54=0x7f110cb3;
		public static final int temperatures_alarm_fb55=0x7f110cb4;
		public static final int temperatures_alarm_fb56=0x7f110cb5;
		public static final int temperatures_alarm_fb57=0x7f110cb6;
		public static final int temperatures_alarm_fb58=0x7f110cb7;
		public static final int temperatures_alarm_fb59=0x7f110cb8;
		public static final int temperatures_alarm_fb6=0x7f110cb9;
		public static final int temperatures_alarm_fb60=0x7f110cba;
		public static final int temperatures_alarm_fb7=0x7f110cbb;
		public static final int temperatures_alarm_fb8=0x7f110cbc;
		public static final int temperatures_alarm_fb9=0x7f110cbd;
		public static final int temperatures_alarm_info_c1=0x7f110cbe;
		public static final int temperatures_alarm_info_c2=0x7f110ce9;
		public static final int temperatures_alarm_info_c3=0x7f110cfa;
		public static final int temperatures_alarm_info_c11=0x7f110cc9;
		public static final int temperatures_alarm_info_c12=0x7f110ccc;
		public static final int temperatures_alarm_info_c13=0x7f110cd6;
		public static final int temperatures_alarm_info_c14=0x7f110ce1;
		public static final int temperatures_alarm_info_c15=0x7f110ce4;
		public static final int temperatures_alarm_info_c16=0x7f110ce5;
		public static final int temperatures_alarm_info_c17=0x7f110ce6;
		public static final int temperatures_alarm_info_c18=0x7f110ce7;
		public static final int temperatures_alarm_info_c19=0x7f110ce8;
		public static final int temperatures_alarm_info_c20=0x7f110cea;
		public static final int temperatures_alarm_info_c22=0x7f110ceb;
		public static final int temperatures_alarm_info_c23=0x7f110cf4;
		public static final int temperatures_alarm_info_c27=0x7f110cf8;
		public static final int temperatures_alarm_info_c28=0x7f110cf9;
		public static final int temperatures_alarm_info_c30=0x7f110cfb;
		public static final int temperatures_alarm_info_c31=0x7f110cfc;
		public static final int temperatures_alarm_info_c32=0x7f110cfd;
		public static final int temperatures_alarm_info_c34=0x7f110cfe;
		public static final int temperatures_alarm_info_c35=0x7f110cff;
		public static final int temperatures_alarm_info_c36=0x7f110d00;
		public static final int temperatures_alarm_info_c37=0x7f110d01;
		public static final int temperatures_alarm_info_c38=0x7f110d02;
		public static final int temperatures_alarm_info_c39=0x7f110d03;
		public static final int temperatures_alarm_info_c40=0x7f110d04;
		public static final int temperatures_alarm_info_c41=0x7f110d05;
		public static final int temperatures_alarm_info_c51=0x7f110d06;
		public static final int temperatures_alarm_info_c53=0x7f110d07;
		public static final int temperatures_alarm_info_c54=0x7f110d08;
		public static final int temperatures_alarm_info_c55=0x7f110d09;
		public static final int temperatures_alarm_info_c56=0x7f110d0a;
		public static final int temperatures_alarm_info_c57=0x7f110d0b;
		public static final int temperatures_alarm_info_c58=0x7f110d0c;
		public static final int temperatures_alarm_info_c59=0x7f110d0d;
		public static final int temperatures_alarm_info_c60=0x7f110d0e;
		public static final int temperatures_alarm_info_c61=0x7f110d0f;
		public static final int temperatures_alarm_info_c62=0x7f110d10;
		public static final int temperatures_alarm_info_c63=0x7f110d11;
		public static final int temperatures_alarm_info_c71=0x7f110d12;
		public static final int temperatures_alarm_info_c72=0x7f110d13;
		public static final int temperatures_alarm_info_c73=0x7f110d14;
		public static final int temperatures_alarm_info_c75=0x7f110d15;
		public static final int temperatures_alarm_info_c76=0x7f110d16;
		public static final int temperatures_alarm_info_c77=0x7f110d17;
		public static final int temperatures_alarm_info_c78=0x7f110d18;
		public static final int temperatures_alarm_info_c79=0x7f110d19;
		public static final int temperatures_alarm_info_c81=0x7f110d1a;
		public static final int temperatures_alarm_info_c82=0x7f110d1b;
		public static final int temperatures_alarm_info_c83=0x7f110d1c;
		public static final int temperatures_alarm_info_c84=0x7f110d1d;
		public static final int temperatures_alarm_info_c85=0x7f110d1e;
		public static final int temperatures_alarm_info_c86=0x7f110d1f;
		public static final int temperatures_alarm_info_c87=0x7f110d20;
		public static final int temperatures_alarm_info_c88=0x7f110d21;
		public static final int temperatures_alarm_info_c89=0x7f110d22;
		public static final int temperatures_alarm_info_c90=0x7f110d23;
		public static final int temperatures_alarm_info_c91=0x7f110d24;
		public static final int temperatures_alarm_info_c92=0x7f110d25;
		public static final int temperatures_alarm_info_c93=0x7f110d26;
		public static final int temperatures_alarm_info_c94=0x7f110d27;
		public static final int temperatures_alarm_info_c95=0x7f110d28;
		public static final int temperatures_alarm_info_c96=0x7f110d29;
		public static final int temperatures_alarm_info_c97=0x7f110d2a;
		public static final int temperatures_alarm_info_c98=0x7f110d2b;
		public static final int temperatures_alarm_info_c99=0x7f110d2c;
		public static final int temperatures_alarm_info_c100=0x7f110cbf;
		public static final int temperatures_alarm_info_c101=0x7f110cc0;
		public static final int temperatures_alarm_info_c102=0x7f110cc1;
		public static final int temperatures_alarm_info_c103=0x7f110cc2;
		public static final int temperatures_alarm_info_c104=0x7f110cc3;
		public static final int temperatures_alarm_info_c105=0x7f110cc4;
		public static final int temperatures_alarm_info_c106=0x7f110cc5;
		public static final int temperatures_alarm_info_c107=0x7f110cc6;
		public static final int temperatures_alarm_info_c108=0x7f110cc7;
		public static final int temperatures_alarm_info_c109=0x7f110cc8;
		public static final int temperatures_alarm_info_c110=0x7f110cca;
		public static final int temperatures_alarm_info_c111=0x7f110ccb;
		public static final int temperatures_alarm_info_c121=0x7f110ccd;
		public static final int temperatures_alarm_info_c122=0x7f110cce;
		public static final int temperatures_alarm_info_c123=0x7f110ccf;
		public static final int temperatures_alarm_info_c124=0x7f110cd0;
		public static final int temperatures_alarm_info_c125=0x7f110cd1;
		public static final int temperatures_alarm_info_c126=0x7f110cd2;
		public static final int temperatures_alarm_info_c127=0x7f110cd3;
		public static final int temperatures_alarm_info_c128=0x7f110cd4;
		public static final int temperatures_alarm_info_c129=0x7f110cd5;
		public static final int temperatures_alarm_info_c130=0x7f110cd7;
		public static final int temperatures_alarm_info_c131=0x7f110cd8;
		public static final int temperatures_alarm_info_c132=0x7f110cd9;
		public static final int temperatures_alarm_info_c133=0x7f110cda;
		public static final int temperatures_alarm_info_c134=0x7f110cdb;
		public static final int temperatures_alarm_info_c135=0x7f110cdc;
		public static final int temperatures_alarm_info_c136=0x7f110cdd;
		public static final int temperatures_alarm_info_c137=0x7f110cde;
		public static final int temperatures_alarm_info_c138=0x7f110cdf;
		public static final int temperatures_alarm_info_c139=0x7f110ce0;
		public static final int temperatures_alarm_info_c140=0x7f110ce2;
		public static final int temperatures_alarm_info_c141=0x7f110ce3;
		public static final int temperatures_alarm_info_c222=0x7f110cec;
		public static final int temperatures_alarm_info_c223=0x7f110ced;
		public static final int temperatures_alarm_info_c224=0x7f110cee;
		public static final int temperatures_alarm_info_c225=0x7f110cef;
		public static final int temperatures_alarm_info_c226=0x7f110cf0;
		public static final int temperatures_alarm_info_c227=0x7f110cf1;
		public static final int temperatures_alarm_info_c228=0x7f110cf2;
		public static final int temperatures_alarm_info_c229=0x7f110cf3;
		public static final int temperatures_alarm_info_c230=0x7f110cf5;
		public static final int temperatures_alarm_info_c232=0x7f110cf6;
		public static final int temperatures_alarm_info_c249=0x7f110cf7;
		public static final int temperatures_alarm_info_t1=0x7f110d2d;
		public static final int temperatures_alarm_info_t10=0x7f110d2e;
		public static final int temperatures_alarm_info_t100=0x7f110d2f;
		public static final int temperatures_alarm_info_t101=0x7f110d30;
		public static final int temperatures_alarm_info_t102=0x7f110d31;
		public static final int temperatures_alarm_info_t103=0x7f110d32;
		public static final int temperatures_alarm_info_t104=0x7f110d33;
		public static final int temperatures_alarm_info_t105=0x7f110d34;
		public static final int temperatures_alarm_info_t106=0x7f110d35;
		public static final int temperatures_alarm_info_t107=0x7f110d36;
		public static final int temperatures_alarm_info_t108=0x7f110d37;
		public static final int temperatures_alarm_info_t109=0x7f110d38;
		public static final int temperatures_alarm_info_t11=0x7f110d39;
		public static final int temperatures_alarm_info_t110=0x7f110d3a;
		public static final int temperatures_alarm_info_t111=0x7f110d3b;
		public static final int temperatures_alarm_info_t112=0x7f110d3c;
		public static final int temperatures_alarm_info_t113=0x7f110d3d;
		public static final int temperatures_alarm_info_t114=0x7f110d3e;
		public static final int temperatures_alarm_info_t115=0x7f110d3f;
		public static final int temperatures_alarm_info_t116=0x7f110d40;
		public static final int temperatures_alarm_info_t117=0x7f110d41;
		public static final int temperatures_alarm_info_t118=0x7f110d42;
		public static final int temperatures_alarm_info_t119=0x7f110d43;
		public static final int temperatures_alarm_info_t12=0x7f110d44;
		public static final int temperatures_alarm_info_t120=0x7f110d45;

        public static final int temperatures_alarm_t27=0x7f110e9b;
        public static final int temperatures_alarm_t28=0x7f110e9c;
        public static final int temperatures_alarm_t29=0x7f110e9d;
        public static final int temperatures_alarm_t3=0x7f110e9e;
        public static final int temperatures_alarm_t30=0x7f110e9f;
        public static final int temperatures_alarm_t31=0x7f110ea0;
        public static final int temperatures_alarm_t32=0x7f110ea1;
        public static final int temperatures_alarm_t33=0x7f110ea2;
        public static final int temperatures_alarm_t34=0x7f110ea3;
        public static final int temperatures_alarm_t35=0x7f110ea4;
        public static final int temperatures_alarm_t36=0x7f110ea5;
        public static final int temperatures_alarm_t37=0x7f110ea6;
        public static final int temperatures_alarm_t38=0x7f110ea7;
        public static final int temperatures_alarm_t39=0x7f110ea8;
        public static final int temperatures_alarm_t4=0x7f110ea9;
        public static final int temperatures_alarm_t40=0x7f110eaa;
        public static final int temperatures_alarm_t41=0x7f110eab;
        public static final int temperatures_alarm_t42=0x7f110eac;
        public static final int temperatures_alarm_t43=0x7f110ead;
        public static final int temperatures_alarm_t44=0x7f110eae;
        public static final int temperatures_alarm_t45=0x7f110eaf;
        public static final int temperatures_alarm_t46=0x7f110eb0;
        public static final int temperatures_alarm_t47=0x7f110eb1;
        public static final int temperatures_alarm_t48=0x7f110eb2;
        public static final int temperatures_alarm_t49=0x7f110eb3;
        public static final int temperatures_alarm_t5=0x7f110eb4;
        public static final int temperatures_alarm_t50=0x7f110eb5;
        public static final int temperatures_alarm_t51=0x7f110eb6;
        public static final int temperatures_alarm_t52=0x7f110eb7;
        public static final int temperatures_alarm_t53=0x7f110eb8;
        public static final int temperatures_alarm_t54=0x7f110eb9;
        public static final int temperatures_alarm_t55=0x7f110eba;
        public static final int temperatures_alarm_t56=0x7f110ebb;
        public static final int temperatures_alarm_t57=0x7f110ebc;
        public static final int temperatures_alarm_t58=0x7f110ebd;
        public static final int temperatures_alarm_t59=0x7f110ebe;
        public static final int temperatures_alarm_t6=0x7f110ebf;
        public static final int temperatures_alarm_t60=0x7f110ec0;
        public static final int temperatures_alarm_t61=0x7f110ec1;
        public static final int temperatures_alarm_t62=0x7f110ec2;
        public static final int temperatures_alarm_t63=0x7f110ec3;
        public static final int temperatures_alarm_t64=0x7f110ec4;
        public static final int temperatures_alarm_t65=0x7f110ec5;
        public static final int temperatures_alarm_t66=0x7f110ec6;
        public static final int temperatures_alarm_t67=0x7f110ec7;
        public static final int temperatures_alarm_t68=0x7f110ec8;
        public static final int temperatures_alarm_t69=0x7f110ec9;
        public static final int temperatures_alarm_t7=0x7f110eca;
        public static final int temperatures_alarm_t70=0x7f110ecb;
        public static final int temperatures_alarm_t71=0x7f110ecc;
        public static final int temperatures_alarm_t72=0x7f110ecd;
        public static final int temperatures_alarm_t73=0x7f110ece;
        public static final int temperatures_alarm_t74=0x7f110ecf;
        public static final int temperatures_alarm_t75=0x7f110ed0;
        public static final int temperatures_alarm_t76=0x7f110ed1;
        public static final int temperatures_alarm_t77=0x7f110ed2;
        public static final int temperatures_alarm_t78=0x7f110ed3;
        public static final int temperatures_alarm_t79=0x7f110ed4;
        public static final int temperatures_alarm_t8=0x7f110ed5;
        public static final int temperatures_alarm_t80=0x7f110ed6;
        public static final int temperatures_alarm_t81=0x7f110ed7;
        public static final int temperatures_alarm_t82=0x7f110ed8;
        public static final int temperatures_alarm_t83=0x7f110ed9;
        public static final int temperatures_alarm_t84=0x7f110eda;
        public static final int temperatures_alarm_t85=0x7f110edb;
        public static final int temperatures_alarm_t86=0x7f110edc;
        public static final int temperatures_alarm_t87=0x7f110edd;
        public static final int temperatures_alarm_t88=0x7f110ede;
        public static final int temperatures_alarm_t89=0x7f110edf;
        public static final int temperatures_alarm_t9=0x7f110ee0;
        public static final int temperatures_alarm_t90=0x7f110ee1;
        public static final int temperatures_alarm_t91=0x7f110ee2;
        public static final int temperatures_alarm_t92=0x7f110ee3;
        public static final int temperatures_alarm_t93=0x7f110ee4;
        public static final int temperatures_alarm_t94=0x7f110ee5;
        public static final int temperatures_alarm_t95=0x7f110ee6;
        public static final int temperatures_alarm_t96=0x7f110ee7;
        public static final int temperatures_alarm_t97=0x7f110ee8;
        public static final int temperatures_alarm_t98=0x7f110ee9;
        public static final int temperatures_alarm_t99=0x7f110eea;
        public static final int temperatures_alarm_trs1=0x7f110eeb;
        public static final int temperatures_alarm_trs10=0x7f110eec;
        public static final int temperatures_alarm_trs11=0x7f110eed;
        public static final int temperatures_alarm_trs12=0x7f110eee;
        public static final int temperatures_alarm_trs13=0x7f110eef;
        public static final int temperatures_alarm_trs14=0x7f110ef0;
        public static final int temperatures_alarm_trs15=0x7f110ef1;
        public static final int temperatures_alarm_trs16=0x7f110ef2;
        public static final int temperatures_alarm_trs17=0x7f110ef3;
        public static final int temperatures_alarm_trs2=0x7f110ef4;
        public static final int temperatures_alarm_trs21=0x7f110ef5;
        public static final int temperatures_alarm_trs22=0x7f110ef6;
        public static final int temperatures_alarm_trs23=0x7f110ef7;
        public static final int temperatures_alarm_trs24=0x7f110ef8;
        public static final int temperatures_alarm_trs25=0x7f110ef9;
        public static final int temperatures_alarm_trs26=0x7f110efa;
        public static final int temperatures_alarm_trs27=0x7f110efb;
        public static final int temperatures_alarm_trs28=0x7f110efc;
        public static final int temperatures_alarm_trs29=0x7f110efd;
        public static final int temperatures_alarm_trs3=0x7f110efe;
        public static final int temperatures_alarm_trs31=0x7f110eff;
        public static final int temperatures_alarm_trs32=0x7f110f00;
        public static final int temperatures_alarm_trs35=0x7f110f01;
        public static final int temperatures_alarm_trs39=0x7f110f02;
        public static final int temperatures_alarm_trs4=0x7f110f03;
        public static final int temperatures_alarm_trs41=0x7f110f04;
        public static final int temperatures_alarm_trs42=0x7f110f05;
        public static final int temperatures_alarm_trs43=0x7f110f06;
        public static final int temperatures_alarm_trs44=0x7f110f07;
        public static final int temperatures_alarm_trs45=0x7f110f08;
        public static final int temperatures_alarm_trs5=0x7f110f09;
        public static final int temperatures_alarm_trs6=0x7f110f0a;
        public static final int temperatures_alarm_trs7=0x7f110f0b;
        public static final int temperatures_alarm_trs8=0x7f110f0c;
        public static final int temperatures_alarm_trs9=0x7f110f0d;
        public static final int temperatures_alarm_unkown=0x7f110f0e;
        public static final int temperatures_details_label_alarm=0x7f110f0f;
        public static final int temperatures_details_label_info=0x7f110f10;
        public static final int temperatures_details_label_warning=0x7f110f11;
        public static final int temperatures_details_title=0x7f110f12;
        public static final int temperatures_details_title_chamber=0x7f110f13;
        public static final int temperatures_details_title_errorcode=0x7f110f14;
        public static final int temperatures_details_title_errorcode_none=0x7f110f15;
        public static final int temperatures_details_title_errorcode_total=0x7f110f16;
        public static final int temperatures_details_title_evaporator=0x7f110f17;
        public static final int temperatures_details_title_extdata=0x7f110f18;
        public static final int temperatures_details_title_returnair=0x7f110f19;
        public static final int temperatures_details_title_supplyair=0x7f110f1a;
        public static final int temperatures_errors_btn_label=0x7f110f1b;
        public static final int temperatures_errors_na=0x7f110f1c;
        public static final int temperatures_label_ambient=0x7f110f1d;
        public static final int temperatures_label_hours_diesel=0x7f110f1e;
        public static final int temperatures_label_hours_electric=0x7f110f1f;
        public static final int temperatures_label_hours_standby=0x7f110f20;
        public static final int temperatures_label_hours_total=0x7f110f21;
        public static final int temperatures_label_opmode=0x7f110f22;
        public static final int temperatures_label_powermode=0x7f110f23;
        public static final int temperatures_label_runmode=0x7f110f24;
        public static final int temperatures_state_nodata=0x7f110f25;
        public static final int temperatures_value_chamber_na=0x7f110f26;
        public static final int temperatures_value_error_generic=0x7f110f27;
        public static final int temperatures_value_error_w_maint=0x7f110f28;
        public static final int temperatures_value_opmode_cooling=0x7f110f29;
        public static final int temperatures_value_opmode_defrost=0x7f110f2a;
        public static final int temperatures_value_opmode_heating=0x7f110f2b;
        public static final int temperatures_value_opmode_power_off=0x7f110f2c;
        public static final int temperatures_value_opmode_pretrip=0x7f110f2d;
        public static final int temperatures_value_opmode_standby=0x7f110f2e;
        public static final int temperatures_value_powermode_diesel=0x7f110f2f;
        public static final int temperatures_value_powermode_electric=0x7f110f30;
        public static final int temperatures_value_runmode_cont=0x7f110f31;
        public static final int temperatures_value_runmode_startstop=0x7f110f32;
        public static final int template_export_failed=0x7f110f33;
        public static final int template_export_to=0x7f110f34;
        public static final int template_import_failed=0x7f110f35;
        public static final int template_import_success=0x7f110f36;
        public static final int template_label_refresh=0x7f110f37;
        public static final int templog_begin=0x7f110f38;
        public static final int templog_ble_search_switch=0x7f110f39;
        public static final int templog_confirm_close_dialog=0x7f110f3a;
        public static final int templog_create_report=0x7f110f3b;
        public static final int templog_end=0x7f110f3c;
        public static final int templog_error_begin_future=0x7f110f3d;
        public static final int templog_error_end_future=0x7f110f3e;
        public static final int templog_error_interval_too_long=0x7f110f3f;
        public static final int templog_error_negative_period=0x7f110f40;
        public static final int templog_error_start_is_end=0x7f110f41;
        public static final int templog_filter=0x7f110f42;
        public static final int templog_info_ble_and_cloud=0x7f110f43;
        public static final int templog_info_ble_not_supported=0x7f110f44;
        public static final int templog_info_ble_req_not_possible=0x7f110f45;
        public static final int templog_info_ble_search_disabled=0x7f110f46;
        public static final int templog_info_cloud_req_not_possible=0x7f110f47;
        public static final int templog_info_fulltext=0x7f110f48;
        public static final int templog_info_only_ble_request=0x7f110f49;
        public static final int templog_interval=0x7f110f4a;
        public static final int templog_loading_temp_data=0x7f110f4b;
        public static final int templog_no_door_state=0x7f110f4c;
        public static final int templog_no_temp=0x7f110f4d;
        public static final int templog_obu_sn=0x7f110f4e;
        public static final int templog_remove_empty_rows_beginning=0x7f110f4f;
        public static final int templog_remove_empty_rows_end=0x7f110f50;
        public static final int templog_request_local=0x7f110f51;
        public static final int templog_request_server=0x7f110f52;
        public static final int templog_rows=0x7f110f53;
        public static final int templog_selection_hours=0x7f110f54;
        public static final int templog_sn_status=0x7f110f55;
        public static final int templog_state=0x7f110f56;
        public static final int templog_temp_unit_hint=0x7f110f57;
        public static final int templog_user_action=0x7f110f58;
        public static final int templog_vehicle_status=0x7f110f59;
        public static final int temprange_alert_high=0x7f110f5a;
        public static final int temprange_alert_low=0x7f110f5b;
        public static final int temprange_alert_maxlabel=0x7f110f5c;
        public static final int temprange_alert_minlabel=0x7f110f5d;
        public static final int temprange_alert_rangelabel=0x7f110f5e;
        public static final int temprange_alert_sensor=0x7f110f5f;
        public static final int temprange_cool=0x7f110f60;
        public static final int temprange_freezer=0x7f110f61;
        public static final int temprange_generic=0x7f110f62;
        public static final int temprange_none=0x7f110f63;
        public static final int temprange_none_alttext=0x7f110f64;
        public static final int temprange_select_title=0x7f110f65;
        public static final int temprange_std_cool1=0x7f110f66;
        public static final int temprange_std_freezer1=0x7f110f67;
        public static final int temprange_std_freezer2=0x7f110f68;
        public static final int temprange_std_pharma1=0x7f110f69;
        public static final int temprange_std_pharma2=0x7f110f6a;
        public static final int temprange_std_pharma3=0x7f110f6b;
        public static final int temprange_std_veg1=0x7f110f6c;
        public static final int temprange_std_veg2=0x7f110f6d;
        public static final int temprange_surveillance_off=0x7f110f6e;
        public static final int temprange_timestamp_old=0x7f110f6f;
        public static final int temprange_veg=0x7f110f70;
        public static final int text_forgot_pin=0x7f110f71;
        public static final int text_warning_task_not_completed=0x7f110f72;
        public static final int timekeeping_driver_id=0x7f110f73;
        public static final int timekeeping_send=0x7f110f74;
        public static final int timeout=0x7f110f75;
        public static final int title_add_new_trailer=0x7f110f76;
        public static final int title_add_new_vehicle=0x7f110f77;
        public static final int title_alarm=0x7f110f78;
        public static final int title_driving_licence_check=0x7f110f7a;
        public static final int title_forgot_pin=0x7f110f7b;
        public static final int title_rlz=0x7f110f7c;
        public static final int toast_connect_service_error=0x7f110f7d;
        public static final int toast_login_error=0x7f110f7e;
        public static final int toast_login_success=0x7f110f7f;
        public static final int toast_message_send_success=0x7f110f80;
        public static final int toast_no_permission=0x7f110f81;
        public static final int toast_no_vehicles=0x7f110f82;
        public static final int toast_pdf_email_sent=0x7f110f83;
        public static final int toast_problem_reported=0x7f110f84;
        public static final int toast_send_message_error=0x7f110f85;
        public static final int toast_stop_completed=0x7f110f86;
        public static final int toast_svr_navi_req=0x7f110f87;
        public static final int toast_sygic_permissions=0x7f110f88;
        public static final int toast_timer_restarted=0x7f110f89;
        public static final int toggle=0x7f110f8a;
        public static final int toggle_auto_brightness=0x7f110f8b;
        public static final int tour=0x7f110f8c;
        public static final int tour_finish_open_tasks=0x7f110f8d;
        public static final int tour_refresh=0x7f110f8e;
        public static final int tour_reject_button=0x7f110f8f;
        public static final int tour_reject_confirm=0x7f110f90;
        public static final int tour_request=0x7f110f91;
        public static final int tour_request_mine=0x7f110f92;
        public static final int tour_request_no_tours=0x7f110f93;
        public static final int tour_request_running=0x7f110f94;
        public static final int tour_request_timeout=0x7f110f95;
        public static final int tour_status_rejected=0x7f110f96;
        public static final int tourdetails_label_date=0x7f110f97;
        public static final int tourdetails_label_numstops=0x7f110f98;
        public static final int tourdetails_label_state=0x7f110f99;
        public static final int tourdetails_label_state_short=0x7f110f9a;
        public static final int tourdetails_label_stopps=0x7f110f9b;
        public static final int tourdetails_label_total=0x7f110f9c;
        public static final int tourdetails_label_tour_short=0x7f110f9d;
        public static final int tourdetails_label_tourdetails=0x7f110f9e;
        public static final int tourdetials_label_planned_abbrev=0x7f110f9f;
        public static final int tourreq_by_number=0x7f110fa0;
        public static final int tours=0x7f110fa1;
        public static final int tours_endtour=0x7f110fa2;
        public static final int tourstate_aborted=0x7f110fa3;
        public static final int tourstate_done=0x7f110fa4;
        public static final int tourstate_new=0x7f110fa5;
        public static final int tourstate_not_active=0x7f110fa6;
        public static final int tourstate_started=0x7f110fa7;
        public static final int tourstop_abort_button=0x7f110fa8;
        public static final int tourstop_aborted_toast=0x7f110fa9;
        public static final int tourstop_cancel_button=0x7f110faa;
        public static final int tourstop_fs_artikel=0x7f110fab;
        public static final int tourstop_fs_jobtext=0x7f110fac;
        public static final int tourstop_fs_shipments=0x7f110fad;
        public static final int tourstop_fs_startjob=0x7f110fae;
        public static final int tourstop_fs_transportmittel=0x7f110faf;
        public static final int tourstop_fs_zusatz=0x7f110fb0;
        public static final int tourstop_info_label=0x7f110fb1;
        public static final int tourstop_label_accept=0x7f110fb2;
        public static final int tourstop_label_finish=0x7f110fb3;
        public static final int tourstop_label_problem=0x7f110fb4;
        public static final int tourstop_label_stopdetails=0x7f110fb5;
        public static final int tourstops_label_state_aborted=0x7f110fb6;
        public static final int tourstops_label_state_cancelled=0x7f110fb7;
        public static final int tourstops_label_state_new=0x7f110fb8;
        public static final int tourstops_label_stoplist=0x7f110fb9;
        public static final int tourstops_label_stopstate=0x7f110fba;
        public static final int tourstops_label_stoptype=0x7f110fbb;
        public static final int tpms_airsave_installed=0x7f110fbc;
        public static final int tpms_axle_title=0x7f110fbd;
        public static final int tpms_detail_battery_low=0x7f110fbe;
        public static final int tpms_detail_label_pressure=0x7f110fbf;
        public static final int tpms_detail_label_temp=0x7f110fc0;
        public static final int tpms_detail_leakage=0x7f110fc1;
        public static final int tpms_detail_pressure_high_warn=0x7f110fc2;
        public static final int tpms_detail_pressure_low_alert=0x7f110fc3;
        public static final int tpms_detail_pressure_low_warn=0x7f110fc4;
        public static final int tpms_detail_sensor_error=0x7f110fc5;
        public static final int tpms_detail_temp_high_warn=0x7f110fc6;
        public static final int tpms_detail_temp_state_unknown=0x7f110fc7;
        public static final int tpms_help_color=0x7f110fc8;
        public static final int tpms_help_critical=0x7f110fc9;
        public static final int tpms_help_nodata=0x7f110fca;
        public static final int tpms_help_normal=0x7f110fcb;
        public static final int tpms_help_pressue=0x7f110fcc;
        public static final int tpms_help_setpressue=0x7f110fcd;
        public static final int tpms_help_temperature=0x7f110fce;
        public static final int tpms_help_title=0x7f110fcf;
        public static final int tpms_help_values=0x7f110fd0;
        public static final int tpms_help_warning=0x7f110fd1;
        public static final int tpms_label_driving_direction=0x7f110fd2;
        public static final int tpms_label_setpoint_and_levels=0x7f110fd3;
        public static final int tpms_label_setpressure=0x7f110fd4;
        public static final int tpms_label_setpressure_alert=0x7f110fd5;
        public static final int tpms_label_setpressure_warning=0x7f110fd6;
        public static final int tpms_label_setpressure_warning_high=0x7f110fd7;
        public static final int tpms_label_spare_tire=0x7f110fd8;
        public static final int tpms_spares_title=0x7f110fd9;
        public static final int tpms_standalone_active=0x7f110fda;
        public static final int tpms_standalone_disabled=0x7f110fdb;
        public static final int tpms_state_generror=0x7f110fdc;
        public static final int tpms_state_generror_na=0x7f110fdd;
        public static final int tpms_timestamp_label=0x7f110fde;
        public static final int tpms_timestamp_warning_nodata=0x7f110fdf;
        public static final int tpms_timestamp_warning_old=0x7f110fe0;
        public static final int tpms_timestamp_warning_old_short=0x7f110fe1;
        public static final int trailerNumber=0x7f110fe2;
        public static final int trailerlist_scancode=0x7f110fe3;
        public static final int type=0x7f110fe4;
        public static final int unit_kg=0x7f110fe5;
        public static final int unknown=0x7f110fe6;
        public static final int unloading=0x7f110fe7;
        public static final int unloading_end=0x7f110fe8;
        public static final int unloading_start=0x7f110fe9;
        public static final int vehicleName=0x7f110fea;
        public static final int vehicleNumber=0x7f110feb;
        public static final int vehicle_coupling=0x7f110fec;
        public static final int vehicle_drv=0x7f110fed;
        public static final int vehicle_drv_last_timestamp=0x7f110fee;
        public static final int vehicle_drv_milage_km=0x7f110fef;
        public static final int vehicle_id=0x7f110ff0;
        public static final int vehicle_osver=0x7f110ff1;
        public static final int vehicle_pos=0x7f110ff2;
        public static final int vehicle_problem=0x7f110ff3;
        public static final int vehicle_problem_desc=0x7f110ff4;
        public static final int vehicle_problem_note=0x7f110ff5;
        public static final int vehicle_problem_send=0x7f110ff6;
        public static final int vehicle_swver=0x7f110ff7;
        public static final int view_tour=0x7f110ff8;
        public static final int waiting_end=0x7f110ff9;
        public static final int waiting_start=0x7f110ffa;
        public static final int warning_fill_predecessors_tasks=0x7f110ffb;
        public static final int washing_send=0x7f110ffc;
        public static final int wifi_disconnect=0x7f110ffd;
        public static final int wifi_notes=0x7f110ffe;
        public static final int with_template=0x7f110fff;
        public static final int workstate_driving_button1_text=0x7f111000;
        public static final int workstate_driving_button2_text=0x7f111001;
        public static final int workstate_driving_title=0x7f111002;
        public static final int workstate_no_tour=0x7f111003;
        public static final int workstate_not_working_button1_text=0x7f111004;
        public static final int workstate_not_working_button2_text=0x7f111005;
        public static final int workstate_not_working_button2_tours_text=0x7f111006;
        public static final int workstate_not_working_title=0x7f111007;
        public static final int workstate_pause_button1_text=0x7f111008;
        public static final int workstate_pause_button2_text=0x7f111009;
        public static final int workstate_pause_title=0x7f11100a;
        public static final int workstate_tour_available=0x7f11100b;
        public static final int workstate_tours_available=0x7f11100c;
        public static final int workstate_undefined_title=0x7f11100d;
        public static final int workstate_working_button1_text=0x7f11100e;
        public static final int workstate_working_button2_text=0x7f11100f;
        public static final int workstate_working_description=0x7f111010;
        public static final int workstate_working_title=0x7f111011;
        public static final int wrong_address=0x7f111012;
        public static final int yes=0x7f111013;

        private string() {}

    }

}
